/*
 * Runs the timer as a foreground service. onStartCommand applies button actions arriving through
 * TimerReceiver to the Store, or treats "sync" and "deadline" as wake-ups only, and then calls
 * refresh(). refresh() advances the engine, rebuilds the ongoing notification, and plays a signal
 * when the engine's transition counter has moved. It then re-arms a deadline alarm and a
 * main-thread tick. All store access happens inside synchronized(store), the same lock Store's own
 * methods use. The service stops itself once the snapshot has no day or the day has an endedAt.
 */
package ru.zennoza.pomidor;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single foreground owner of the timer. It commits before reporting,
 * recreates its deadline, and emits fresh transition signals.
 */
public class TimerService extends Service {
    /**
     * Both channels are created with sound and vibration turned off; audible and haptic feedback
     * comes only from SignalPlayer.
     */
    static final String TIMER_CHANNEL = "timer-controls-visible-v2", ALERT_CHANNEL = "phase-messages";
    /**
     * Fixed ids make each notify replace the previous timer card or phase message instead of
     * stacking them.
     */
    static final int TIMER_ID = 100, ALERT_ID = 101;
    Store store;
    SignalPlayer signals;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Periodic ticks call refresh with commit set, so each wake-up also checkpoints the remaining
     * time.
     */
    final Runnable tick = () -> refresh(true);
    /**
     * The last engine transition count seen. It is seeded in onCreate so transitions that happened
     * before the service started are not signalled again.
     */
    int observedTransitions;

    /**
     * Entry point for other components. A RuntimeException is caught because the system can refuse
     * to start a foreground service, and that failure is only logged.
     */
    static void refreshFrom(Context context) {
        try {
            Intent intent = new Intent(context, TimerService.class).setAction("sync");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
            else context.startService(intent);
        } catch (RuntimeException security) {
            Log.e("Focus", "Cannot start foreground timer", security);
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        signals = new SignalPlayer(this);
        try {
            store = Store.get(this);
            observedTransitions = store.engine.transitions;
            // Channels must exist before any notification is posted on them on API 26+.
            channels();
        } catch (Exception error) {
            Log.e("Focus", "Service storage", error);
            // A foreground-service start must still enter the foreground once before stopping.
            channels();
            foreground((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, TIMER_CHANNEL) : new Notification.Builder(this))
                    .setSmallIcon(R.drawable.ic_notification).setContentTitle("Фокус").build());
            // store stays null after this path, so onStartCommand and refresh return immediately
            // for any call that arrives before the service is gone.
            stopForeground(true);
            stopSelf();
        }
    }

    void channels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        NotificationChannel timer = new NotificationChannel(TIMER_CHANNEL, "Таймер и управление", NotificationManager.IMPORTANCE_DEFAULT);
        timer.setDescription("Постоянная видимая карточка таймера. Счётчик обновляется без звука и вибрации.");
        timer.setSound(null, null);
        timer.enableVibration(false);
        manager.createNotificationChannel(timer);
        NotificationChannel alert = new NotificationChannel(ALERT_CHANNEL, "Смена работы и отдыха", NotificationManager.IMPORTANCE_DEFAULT);
        alert.setSound(null, null);
        alert.enableVibration(false);
        manager.createNotificationChannel(alert);
    }

    /**
     * The PendingIntent is identified by its request code and action together; reusing the same
     * pair returns the existing one, updated in place. Codes used: 1 pause, 2 start, 3 skipRest, 4
     * deadline.
     */
    PendingIntent action(String name, int request) {
        return PendingIntent.getBroadcast(this, request, new Intent(this, TimerReceiver.class).setAction(name),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    PendingIntent open() { return PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); }

    /**
     * The task whose id equals "selected" supplies the title and project; if several match, the
     * last one wins, and with no match a default title is shown.
     */
    Notification notification(JSONObject state) throws Exception {
        String phase = state.getString("phase"), status = state.getString("status");
        JSONArray tasks = state.getJSONArray("tasks");
        String task = "Работа без задачи", project = "";
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject item = tasks.getJSONObject(i);
            if (item.optString("id").equals(state.optString("selected"))) { task = item.optString("name"); project = item.optString("project"); }
        }
        String line = phase.equals("rest") ? "Отдых" : status.equals("paused") ? "Работа на паузе" : status.equals("idle") ? "Готов к работе" : "Работа";
        // A paused state replaces the line completely, giving the pause reason and adding a rest
        // prefix during rest.
        if (status.equals("paused")) line = (phase.equals("rest") ? "Отдых · " : "") + (state.optString("pauseReason").equals("phone") ? "Перерыв на звонок" : "Ручная пауза");
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, TIMER_CHANNEL) : new Notification.Builder(this);

        // While counting, the countdown is rendered by the OS chronometer
        // instead of the formatted remaining time in the text.
        // Rounds up, so 59.3 s shows "01:00" and 0.2 s shows "00:01" instead of an early "00:00".
        int remainingSeconds = (int) Math.ceil(state.optDouble("remaining"));
        String countdown = String.format(Locale.ROOT, "%02d:%02d", remainingSeconds / 60, remainingSeconds % 60);
        // The chronometer is used only while running on API 24+, which setChronometerCountDown
        // requires, and not in flow mode at zero, where the fixed text shows instead. Example:
        // remaining 125.4 becomes 126 s, shown as "02:06" when not counting.
        boolean counting = status.equals("running") && !(state.optBoolean("flow") && remainingSeconds == 0) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        builder.setSmallIcon(R.drawable.ic_notification).setContentTitle(task)
            .setContentText(line + (counting ? "" : " · " + countdown) + (project.isEmpty() ? "" : " · " + project))
            .setContentIntent(open()).setOngoing(true).setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_PROGRESS).setVisibility(Notification.VISIBILITY_PRIVATE)
            .setColor(0xFF73F5DF);
        if (counting) {
            // The system counts down to now plus the remaining seconds, so the card keeps ticking
            // between refreshes.
            builder.setWhen(System.currentTimeMillis() + remainingSeconds * 1000L).setUsesChronometer(true).setChronometerCountDown(true);
        }
        // Running shows Pause; paused and idle both send "start", labelled Continue or Start; rest
        // adds an action that ends rest.
        if (status.equals("running")) builder.addAction(new Notification.Action.Builder(null, "Пауза", action("pause", 1)).build());
        else builder.addAction(new Notification.Action.Builder(null, status.equals("paused") ? "Продолжить" : "Старт", action("start", 2)).build());
        if (phase.equals("rest")) builder.addAction(new Notification.Action.Builder(null, "Закончить отдых", action("skipRest", 3)).build());
        return builder.build();
    }

    void foreground(Notification notification) {
        // From API 34 a foreground service type must be given; special use is declared here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(TIMER_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else startForeground(TIMER_ID, notification);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null store means onCreate failed; NOT_STICKY keeps the system from restarting the
        // service.
        if (store == null) return START_NOT_STICKY;
        try {
            synchronized (store) {
                // A sticky restart delivers a null intent, which is handled as a plain sync.
                String action = intent == null ? "sync" : intent.getAction();
                // "sync" and "deadline" only trigger a refresh; any other action name goes to the
                // engine as a command with an empty payload.
                if (action != null && !action.equals("sync") && !action.equals("deadline")) store.command(action, new JSONObject());
            }
            refresh(false);
        } catch (Exception error) { Log.e("Focus", "Timer command", error); stopSelf(); }
        return START_STICKY;
    }

    void refresh(boolean commit) {
        if (store == null) return;
        try {
            synchronized (store) {
                store.advance();
                JSONObject state = store.snapshot();
                // Calling startForeground on every refresh keeps the card current and meets the
                // foreground requirement after each startForegroundService call.
                foreground(notification(state));
                // A counter is compared rather than a flag, so several transitions in one advance
                // produce one signal, for lastTransition.
                if (observedTransitions != store.engine.transitions) {
                    observedTransitions = store.engine.transitions; signal(state, store.engine.lastTransition);
                }
                schedule(state);
                // Only tick-driven refreshes checkpoint; command paths have already saved through
                // Store.command.
                if (commit) store.checkpoint();
                JSONObject day = state.optJSONObject("day");
                // With no day, or a day that has ended, the tick, card and service are all shut
                // down.
                if (day == null || day.optLong("endedAt") > 0) {
                    handler.removeCallbacks(tick); stopForeground(true);
                    getSystemService(NotificationManager.class).cancel(TIMER_ID);
                    stopSelf();
                }
            }
        } catch (Exception error) { Log.e("Focus", "Timer refresh", error); }
    }

    void schedule(JSONObject state) {
        // Any earlier tick and alarm are cancelled first, so at most one of each is pending, and
        // none once the timer is not running.
        handler.removeCallbacks(tick);
        AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent deadline = action("deadline", 4);
        alarms.cancel(deadline);
        if (!state.optString("status").equals("running")) return;
        // Remaining seconds become whole milliseconds rounded up, so 12.0004 s gives 12001 ms and
        // the alarm never fires before the boundary.
        long boundaryMs = (long) Math.ceil(state.optDouble("remaining") * 1000.0);
        // In a flow work phase no deadline alarm is set; a 60 s tick only keeps the card
        // refreshed.
        if (state.optBoolean("flow") && state.optString("phase").equals("work")) { handler.postDelayed(tick, 60_000); return; }
        // At least 1 ms ahead, so an already-due boundary still gets an alarm in the future.
        long triggerAt = SystemClock.elapsedRealtime() + Math.max(1, boundaryMs);
        try {
            // Without exact-alarm permission on API 31+, or if scheduling the exact alarm throws
            // SecurityException, an inexact idle-allowed alarm is used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms()) alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, deadline);
            else alarms.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, deadline);
        } catch (SecurityException revoked) { alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, deadline); }
        // Handler delays pause during deep sleep, so the wake-up alarm covers the boundary; the
        // tick refreshes at the boundary or after 60 s, whichever is sooner. A 150 s boundary
        // ticks at 60 s and is then recomputed.
        handler.postDelayed(tick, Math.max(1, Math.min(60_000, boundaryMs)));
    }

    void signal(JSONObject state, String which) throws Exception {
        JSONObject settings = state.getJSONObject("settings");
        signals.play(settings, false);
        if (settings.optBoolean("notifications", true)) {
            // A transition into "rest" means work ended; any other value is reported as rest
            // ended.
            String message = which.equals("rest") ? "Работа завершена. Начался отдых." : "Отдых завершён. Нажми «Старт», когда будешь готов.";
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, ALERT_CHANNEL) : new Notification.Builder(this);
            getSystemService(NotificationManager.class).notify(ALERT_ID, builder.setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("Фокус").setContentText(message).setContentIntent(open()).setAutoCancel(true)
                    .setVisibility(Notification.VISIBILITY_PRIVATE).build());
        }
    }

    /**
     * Pending ticks and any sound or vibration still playing are stopped when the service is
     * destroyed.
     */
    @Override public void onDestroy() { handler.removeCallbacksAndMessages(null); if (signals != null) signals.stop(); super.onDestroy(); }
    @Override public IBinder onBind(Intent intent) { return null; }
}
