package ru.zennoza.pomidor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;
import android.os.Vibrator;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class TimerServiceTest {
    static String text(Notification notification) { return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString(); }

    @Test public void ongoingNotificationShowsTheTaskAndRoutesItsActions() throws Exception {
        Phone phone = new Phone();
        String project = phone.run("saveProject", "{\"name\": \"Диплом\"}").getJSONArray("projects").getJSONObject(0).getString("id");
        JSONObject state = phone.run("saveTask", "{\"name\": \"Глава 1\", \"projectId\": \"" + project + "\"}");
        phone.run("select", "{\"id\": \"" + MainActivityTest.task(state, "Глава 1").getString("id") + "\"}");
        phone.run("start", "");
        Notification ongoing = phone.ongoing();
        assertEquals("Глава 1", ongoing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Работа · Диплом", text(ongoing));
        assertTrue(ongoing.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));
        assertEquals(phone.state().getLong("now") + 3_000_000, ongoing.when, 1000);
        assertEquals(MainActivity.class.getName(), shadowOf(ongoing.contentIntent).getSavedIntent().getComponent().getClassName());

        phone.notification("Пауза");
        assertEquals("paused", phone.state().getString("status"));
        assertEquals("Ручная пауза · 50:00 · Диплом", text(phone.ongoing()));
        phone.notification("Продолжить");
        assertEquals("running", phone.state().getString("status"));
        phone.run("beginRest", "");
        phone.notification("Закончить отдых");
        assertEquals("work", phone.state().getString("phase"));
        assertEquals("running", phone.state().getString("status"));

        phone.run("finishDay", "");
        assertNull(phone.ongoing());
        assertNull(phone.service);
    }

    @Test public void deadlineTurnsWorkIntoRestAndRestIntoReadyWithSignals() throws Exception {
        Phone phone = new Phone();
        phone.run("setting", "{\"key\": \"sound\", \"value\": \"bell\"}");
        phone.run("setting", "{\"key\": \"vibration\", \"value\": \"double\"}");
        phone.run("start", "");
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(SystemClock.elapsedRealtime() + 3_000_000, alarms.peekNextScheduledAlarm().triggerAtTime);

        phone.wait(50);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(phone.service.signals.player).getState());
        assertArrayEquals(new long[]{0, 100, 100, 100}, shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertEquals("Работа завершена. Начался отдых.", text(shadowOf(manager).getNotification(TimerService.ALERT_ID)));
        phone.wait(1);
        assertEquals("rest", phone.state().getString("phase"));

        phone.run("setting", "{\"key\": \"soundEnabled\", \"value\": false}");
        phone.run("setting", "{\"key\": \"notifications\", \"value\": false}");
        manager.cancel(TimerService.ALERT_ID);
        phone.wait(10);
        JSONObject state = phone.state();
        assertEquals("work", state.getString("phase"));
        assertEquals("idle", state.getString("status"));
        assertNull(phone.service.signals.player);
        assertNull(shadowOf(manager).getNotification(TimerService.ALERT_ID));
        assertEquals(0, alarms.getScheduledAlarms().size());

        phone.run("start", "");
        phone.wait(51);
        assertEquals(1440, phone.state().getDouble("remaining"), 1);
    }

    @Test public void dataItCannotLoadStillEntersTheForegroundBeforeStopping() throws Exception {
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "focus-state.json").toPath(), "{\"schemaVersion\": 2}".getBytes("UTF-8"));
        new Phone();
        TimerService service = Robolectric.buildService(TimerService.class).create().get();
        assertEquals(TimerService.TIMER_ID, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
