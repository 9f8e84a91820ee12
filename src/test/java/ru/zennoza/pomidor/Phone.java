package ru.zennoza.pomidor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the host's part, as Android would, for the tests and the launcher: starts the app on a new
 * process (Store's singleton cleared), hands each started service intent to one TimerService,
 * moves the clock and fires the alarms that come due.
 */
final class Phone {
    final MainActivity screen;
    TimerService service;
    int startId;

    Phone() throws Exception {
        Field instance = Store.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ShadowAlarmManager.setAutoSchedule(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    /** Picks the action in the screen's list, types the payload and taps «Выполнить». */
    JSONObject run(String action, String payload) throws Exception {
        screen.actions.setSelection(Arrays.asList(MainActivity.ACTIONS).indexOf(action));
        screen.payload.setText(payload);
        return tap("Выполнить");
    }

    JSONObject run(String action, Object... keysAndValues) throws Exception { return run(action, FocusEngine.obj(keysAndValues).toString()); }

    JSONObject tap(String label) throws Exception {
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            View view = root.getChildAt(i);
            if (view instanceof android.widget.Button && ((android.widget.Button) view).getText().toString().equals(label)) view.performClick();
        }
        settle();
        return state();
    }

    /** The state as the screen shows it. */
    JSONObject state() throws Exception { return new JSONObject(screen.state.getText().toString()); }

    Notification ongoing() { return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(TimerService.TIMER_ID); }

    /** Taps an action of the ongoing notification by sending its PendingIntent. */
    void notification(String label) throws Exception {
        for (Notification.Action action : ongoing().actions) if (action.title.toString().equals(label)) action.actionIntent.send();
        settle();
        // The screen shows the change at its next tick, a second on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Moves the device clock on a minute at a time. */
    void wait(int minutes) {
        for (int i = 0; i < minutes; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            settle();
        }
    }

    void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        android.content.Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(TimerService.class).create().get();
            service.onStartCommand(intent, 0, ++startId);
            if (shadowOf(service).isStoppedBySelf()) { service.onDestroy(); service = null; }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
