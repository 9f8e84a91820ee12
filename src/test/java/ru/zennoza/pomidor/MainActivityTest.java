package ru.zennoza.pomidor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static JSONObject task(JSONObject state, String name) throws Exception {
        for (int i = 0; i < state.getJSONArray("tasks").length(); i++) {
            JSONObject task = state.getJSONArray("tasks").getJSONObject(i);
            if (task.getString("name").equals(name) && !task.optBoolean("archived")) return task;
        }
        return null;
    }

    static JSONObject last(JSONObject state, String array) throws Exception {
        JSONArray items = state.getJSONArray(array);
        return items.getJSONObject(items.length() - 1);
    }

    @Test public void opensOnTheFreshState() throws Exception {
        JSONObject state = new Phone().state();
        assertEquals("work", state.getString("phase"));
        assertEquals("idle", state.getString("status"));
        assertEquals(3000, state.getDouble("remaining"), 0);
        assertEquals("free", state.getString("selected"));
        assertEquals("Работа без задачи", task(state, "Работа без задачи").getString("name"));
    }

    @Test public void tasks() throws Exception {
        Phone phone = new Phone();
        phone.run("saveTask", "name", "  ");
        assertEquals("Название задачи: 1–80 символов", ShadowToast.getTextOfLatestToast());
        String id = task(phone.run("saveTask", "name", "Отчёт", "priority", "critical"), "Отчёт").getString("id");
        JSONObject edited = task(phone.run("saveTask", "id", id, "name", "Отчёт", "difficulty", "hard", "kind", "routine"), "Отчёт");
        assertEquals("hard", edited.getString("difficulty"));
        assertEquals("normal", edited.getString("priority"));
        assertEquals(id, phone.run("select", "id", id).getString("selected"));
        JSONObject done = phone.run("complete", "id", id);
        assertTrue(task(done, "Отчёт").getBoolean("done"));
        assertEquals("free", done.getString("selected"));
        assertFalse(task(phone.run("complete", "id", id), "Отчёт").getBoolean("done"));
        assertNull(task(phone.run("deleteTask", "id", id), "Отчёт"));
        assertEquals(id, task(phone.run("restoreTask", "id", id), "Отчёт").getString("id"));
    }

    @Test public void projects() throws Exception {
        Phone phone = new Phone();
        String project = last(phone.run("saveProject", "name", "Диплом"), "projects").getString("id");
        phone.run("saveTask", "name", "Глава", "projectId", project);
        assertEquals("Диплом", task(phone.run("saveTask", "name", "Обзор", "projectId", project), "Глава").getString("project"));
        JSONObject detached = task(phone.run("deleteProject", "id", project, "deleteTasks", false), "Глава");
        assertEquals("", detached.getString("projectId"));
        assertEquals("", detached.getString("project"));
        String second = last(phone.run("saveProject", "name", "Курс"), "projects").getString("id");
        phone.run("saveTask", "id", detached.getString("id"), "name", "Глава", "projectId", second);
        JSONObject state = phone.run("deleteProject", "id", second, "deleteTasks", true);
        assertNull(task(state, "Глава"));
        assertEquals(0, state.getJSONArray("projects").length());
        phone.run("saveTask", "name", "Новая", "projectId", second);
        assertEquals("Проект удалён. Выбери другой проект или «Без проекта»", ShadowToast.getTextOfLatestToast());
        assertNull(task(phone.state(), "Новая"));
    }

    @Test public void timerControls() throws Exception {
        Phone phone = new Phone();
        assertEquals("running", phone.run("start", "").getString("status"));
        phone.wait(1);
        JSONObject paused = phone.run("pause", "");
        assertEquals("manual", paused.getString("pauseReason"));
        assertEquals(2940, paused.getDouble("remaining"), 0.1);
        phone.wait(1);
        assertEquals(2940, phone.run("start", "").getDouble("remaining"), 0.1);
        assertEquals("paused", phone.run("toggle", "").getString("status"));
        assertEquals("running", phone.run("toggle", "").getString("status"));
        assertEquals("phone", phone.run("phonePause", "").getString("pauseReason"));
        assertEquals("running", phone.run("finishPhonePause", "").getString("status"));
        phone.run("preset", "work", 25, "rest", 5);
        assertEquals("Сначала сбрось текущий интервал. Учтённое время сохранится.", ShadowToast.getTextOfLatestToast());
        JSONObject reset = phone.run("reset", "");
        assertEquals("idle", reset.getString("status"));
        assertEquals(3000, reset.getDouble("remaining"), 0);
        assertEquals(1500, phone.run("preset", "work", 25, "rest", 5).getDouble("remaining"), 0);
        assertEquals(1800, phone.run("extend", "minutes", 5).getDouble("remaining"), 0);
        assertTrue(phone.run("flow", "value", true).getBoolean("flow"));
        phone.run("start", "");
        phone.wait(35);
        JSONObject flowOff = phone.run("flow", "value", false);
        assertEquals("rest", flowOff.getString("phase"));
        JSONArray history = flowOff.getJSONArray("history");
        assertEquals(2100, history.getJSONObject(history.length() - 2).getDouble("seconds"), 1);
    }

    @Test public void restByHand() throws Exception {
        Phone phone = new Phone();
        phone.run("start", "");
        phone.wait(10);
        JSONObject rest = phone.run("beginRest", "");
        assertEquals("rest", rest.getString("phase"));
        assertEquals(600, rest.getDouble("remaining"), 0);
        assertEquals(0, rest.getJSONObject("day").getInt("intervals"));
        JSONObject work = phone.run("skipRest", "");
        assertEquals("work", work.getString("phase"));
        assertEquals("running", work.getString("status"));
    }

    @Test public void dayAndScore() throws Exception {
        Phone phone = new Phone();
        phone.run("start", "");
        phone.wait(20);
        phone.run("pause", "");
        phone.wait(5);
        JSONObject state = phone.run("finishDay", "");
        JSONObject day = state.getJSONObject("day");
        assertTrue(day.getLong("endedAt") > 0);
        assertEquals(1200, day.getDouble("work"), 0.1);
        assertEquals(300, day.getDouble("pause"), 0.1);
        assertEquals(1, day.getInt("pauseCount"));
        assertEquals(1, day.getInt("manualPauseCount"));
        assertEquals(1200, day.getJSONArray("allocations").getJSONObject(0).getDouble("seconds"), 0.1);
        assertEquals(20, day.getJSONObject("xp").getInt("total"));
        assertEquals(20, state.getJSONObject("level").getInt("progress"));
        assertEquals(0, phone.run("resumeDay", "").getJSONObject("day").getLong("endedAt"));
    }

    @Test public void history() throws Exception {
        Phone phone = new Phone();
        String task = task(phone.run("saveTask", "name", "Чтение"), "Чтение").getString("id");
        phone.run("start", "");
        phone.wait(10);
        String id = phone.run("pause", "").getJSONArray("history").getJSONObject(0).getString("id");
        JSONObject edited = phone.run("editSegment", "id", id, "kind", "pause", "reason", "phone", "durationSeconds", 300, "taskId", task).getJSONArray("history").getJSONObject(0);
        assertEquals("pause", edited.getString("kind"));
        assertEquals("phone", edited.getString("reason"));
        assertEquals(300, edited.getDouble("seconds"), 0);
        assertEquals("Чтение", edited.getString("name"));
        phone.run("editSegment", "id", id, "durationSeconds", -1);
        assertEquals("Укажи длительность от 0 до 59 999 минут 59 секунд", ShadowToast.getTextOfLatestToast());
        assertEquals(1, phone.run("deleteSegment", "id", id).getJSONArray("history").length());
        assertEquals(id, phone.run("restoreSegment", "id", id).getJSONArray("history").getJSONObject(0).getString("id"));
    }

    @Test public void settings() throws Exception {
        Phone phone = new Phone();
        assertFalse(phone.run("setting", "key", "longBreak", "value", false).getJSONObject("settings").getBoolean("longBreak"));
        assertFalse(phone.run("setting", "key", "revision", "value", 7).getJSONObject("settings").has("revision"));
    }

    @Test public void signalCheckPlaysEvenWithSoundOff() throws Exception {
        Phone phone = new Phone();
        phone.run("setting", "key", "soundEnabled", "value", false);
        phone.run("setting", "key", "sound", "value", "gong");
        phone.run("setting", "key", "vibration", "value", "pulse");
        phone.tap("Проверить сигнал");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(phone.screen.signals.player).getState());
        assertArrayEquals(new long[]{0, 100, 120, 350}, shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
    }

    @Test public void backupAndRestore() throws Exception {
        Phone phone = new Phone();
        phone.tap("Резервная копия");
        JSONObject backup = new JSONObject(phone.screen.payload.getText().toString());
        assertEquals(1, backup.getInt("schemaVersion"));
        assertTrue(backup.has("segments") && backup.has("sessions") && backup.has("settings"));
        phone.run("saveTask", "name", "Лишняя");
        phone.screen.payload.setText(backup.toString());
        assertNull(task(phone.tap("Восстановить"), "Лишняя"));
        phone.run("saveTask", "name", "Своя");
        phone.screen.payload.setText("{\"tasks\": []}");
        JSONObject state = phone.tap("Восстановить");
        assertEquals("Это не резервная копия Фокуса", ShadowToast.getTextOfLatestToast());
        assertTrue(task(state, "Своя") != null);
    }
}
