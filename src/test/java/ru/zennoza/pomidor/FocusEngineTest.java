package ru.zennoza.pomidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules the jobs rest on, on a clock of the test's own. */
public class FocusEngineTest {
    long wall = 1_750_000_000_000L, elapsed = 1_000;
    final FocusEngine engine;

    public FocusEngineTest() throws Exception {
        engine = new FocusEngine(null, new FocusEngine.Clock() {
            public String boot() { return "1"; }
            public long elapsed() { return elapsed; }
            public long wall() { return wall; }
        });
    }

    void pass(long minutes) { wall += minutes * 60_000; elapsed += minutes * 60_000; }

    JSONObject run(String action, Object... payload) throws Exception { engine.command(action, FocusEngine.obj(payload)); return engine.snapshot(); }

    String task(Object... fields) throws Exception {
        JSONArray tasks = run("saveTask", fields).getJSONArray("tasks");
        return tasks.getJSONObject(tasks.length() - 1).getString("id");
    }

    @Test public void xpFreezesRatesAddsCappedBonusesAndMakesLevels() throws Exception {
        run("preset", "work", 120, "rest", 10);
        String[] ids = new String[6];
        for (int i = 0; i < ids.length; i++) ids[i] = task("name", "Задача " + i, "difficulty", "easy");
        run("select", "id", ids[0]);
        run("start");
        run("saveTask", "id", ids[0], "name", "Задача 0", "priority", "critical", "difficulty", "hard");
        for (String id : ids) { run("select", "id", id); pass(10); }
        for (String id : ids) run("complete", "id", id);
        JSONObject state = engine.snapshot(), xp = state.getJSONObject("xp"), level = state.getJSONObject("level");
        assertEquals(60, xp.getDouble("work"), 1e-6);
        assertEquals(9, xp.getDouble("multi"), 1e-6);
        assertEquals(50, xp.getInt("completion"));
        assertEquals(119, xp.getInt("total"));
        assertEquals(2, level.getInt("level"));
        assertEquals(19, level.getInt("progress"));
        assertEquals(150, level.getInt("cost"));
    }

    @Test public void extendDuringRestTurnsThatRestIntoWork() throws Exception {
        run("start");
        pass(54);
        JSONObject state = run("extend", "minutes", 10), day = state.getJSONObject("day");
        assertEquals("work", state.getString("phase"));
        assertEquals(600, state.getDouble("remaining"), 0);
        assertEquals(3240, day.getDouble("work"), 0);
        assertEquals(0, day.getDouble("rest"), 0);
        assertEquals(0, day.getInt("intervals"));
        pass(10);
        state = engine.snapshot();
        assertEquals(600, state.getDouble("remaining"), 0);
        assertEquals(1, state.getJSONObject("day").getInt("intervals"));
    }

    @Test public void routineTasksRenewOnANewDay() throws Exception {
        String id = task("name", "Зарядка", "kind", "routine");
        run("start");
        run("complete", "id", id);
        run("finishDay");
        pass(24 * 60);
        JSONArray tasks = run("start").getJSONArray("tasks");
        assertEquals(3, tasks.length());
        assertTrue(engine.task(id).getBoolean("archived"));
        JSONObject renewed = tasks.getJSONObject(2);
        assertEquals("Зарядка", renewed.getString("name"));
        assertFalse(renewed.getBoolean("done"));
        assertEquals(FocusEngine.date(wall), renewed.getString("occurrenceDate"));
    }

    @Test public void pausesCountByPauseIdAndIntervalsOnlyWhenComplete() throws Exception {
        String other = task("name", "Другая");
        run("start");
        pass(1);
        run("pause");
        pass(1);
        run("select", "id", other);
        pass(1);
        run("start");
        pass(1);
        run("phonePause");
        pass(1);
        run("start");
        pass(48);
        JSONObject state = engine.snapshot(), day = state.getJSONObject("day");
        assertEquals(2, day.getInt("pauseCount"));
        assertEquals(1, day.getInt("phonePauseCount"));
        assertEquals(1, day.getInt("manualPauseCount"));
        assertEquals(180, day.getDouble("pause"), 0);
        assertEquals(1, day.getInt("intervals"));
        String work = state.getJSONArray("history").getJSONObject(0).getString("id");
        assertEquals(0, run("editSegment", "id", work, "durationSeconds", 59).getJSONObject("day").getInt("intervals"));
    }

    @Test public void averagesCoverFinishedDaysOfThePrevious30() throws Exception {
        for (long[] day : new long[][]{{10, 38 * 24 * 60}, {20, 24 * 60}, {40, 24 * 60}}) {
            run("start");
            pass(day[0]);
            run("finishDay");
            pass(day[1]);
        }
        JSONObject average = run("start").getJSONObject("average");
        assertEquals(2, average.getInt("days"));
        assertEquals(1800, average.getDouble("work"), 0);
        assertEquals(30, average.getDouble("xp"), 0);
    }
}
