/*
 * Receives notification-button and alarm broadcasts and forwards each action unchanged to
 * TimerService as a start command. On API 26+ it uses a foreground-service start.
 */
package ru.zennoza.pomidor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Routes notification-action and alarm intents through the foreground service. */
public class TimerReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, TimerService.class).setAction(intent.getAction());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(service);
        else context.startService(service);
    }
}
