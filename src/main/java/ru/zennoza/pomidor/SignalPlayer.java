/*
 * Plays one short feedback signal (a sound, then a vibration) for a phase change or a reminder,
 * and can cut it off early. play() first calls stop(), then either starts a system ringtone or
 * loads a bundled raw resource into a MediaPlayer, and posts an auto-stop on the main-thread
 * handler. The ringtone and player fields hold whatever is sounding now, so stop() can end it,
 * release it and cancel vibration from any later call.
 */
package ru.zennoza.pomidor;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import org.json.JSONObject;

/** Issues phase/reminder feedback as sound and vibration. */
final class SignalPlayer {
    final Context context;
    /**
     * Main-looper handler used only for the auto-stop; stop() clears all of its callbacks, so at
     * most one auto-stop is pending.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    Ringtone ringtone;
    MediaPlayer player;
    Vibrator vibrator;

    SignalPlayer(Context context) {
        this.context = context;
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    void play(JSONObject settings, boolean reminder) {
        // Stopping first means a new signal never overlaps the previous ringtone or player, and
        // removes the old auto-stop so it cannot cut the new sound short.
        stop();
        // Reminders ignore soundEnabled. Any exception while setting up the sound is only logged,
        // and vibration below still runs.
        if (reminder || settings.optBoolean("soundEnabled", true)) try {
            String sound = settings.optString("sound", "system-notification");
            // Only "system-alarm" uses alarm usage; every other value, including the bundled
            // sounds, plays as a notification event.
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(sound.equals("system-alarm") ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            if (sound.startsWith("system")) {
                // An empty soundUri falls back to the device default alarm or notification tone,
                // matching the chosen system sound.
                Uri uri = settings.optString("soundUri").isEmpty()
                        ? RingtoneManager.getDefaultUri(sound.equals("system-alarm") ? RingtoneManager.TYPE_ALARM : RingtoneManager.TYPE_NOTIFICATION)
                        : Uri.parse(settings.optString("soundUri"));
                ringtone = RingtoneManager.getRingtone(context, uri);
                if (ringtone != null) {
                    ringtone.setAudioAttributes(attributes);
                    ringtone.play();
                }
            } else {
                // Any unrecognised sound name falls back to the beep resource.
                int asset = sound.equals("double") ? R.raw.double_beep : sound.equals("bell") ? R.raw.bell : sound.equals("gong") ? R.raw.gong : sound.equals("arcade") ? R.raw.arcade : R.raw.beep;
                player = new MediaPlayer();
                player.setAudioAttributes(attributes);
                // A raw resource descriptor can cover only part of a larger file, so the offset
                // and length bound the data. try-with-resources closes the descriptor once the
                // player has its source.
                try (AssetFileDescriptor descriptor = context.getResources().openRawResourceFd(asset)) {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
                // prepare() is synchronous and blocks the calling thread until the resource is
                // ready to start.
                player.prepare();
                player.start();
            }
            // The sound is cut after 3.5 s for reminders and 6 s otherwise, even if the clip or
            // tone runs longer.
            handler.postDelayed(this::stop, reminder ? 3500 : 6000);
        } catch (Exception error) {
            Log.e("Focus", "Cannot play selected sound", error);
        }
        if (settings.optBoolean("vibrationEnabled", true) && vibrator != null && vibrator.hasVibrator()) {
            String pattern = settings.optString("vibration", "system");
            // Each waveform starts with a 0 ms delay and then alternates on and off durations in
            // ms; "double" vibrates 100, pauses 100, vibrates 100. Unknown names give a single 200
            // ms pulse.
            long[] waveform = pattern.equals("double") ? new long[]{0, 100, 100, 100}
                    : pattern.equals("triple") ? new long[]{0, 90, 100, 90, 100, 90}
                    : pattern.equals("pulse") ? new long[]{0, 100, 120, 350}
                    : pattern.equals("wave") ? new long[]{0, 60, 80, 120, 80, 200}
                    : pattern.equals("tap") ? new long[]{0, 90} : new long[]{0, 200};
            // A repeat index of -1 plays the pattern once. Before API 26 the long[] overload is
            // used instead of VibrationEffect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrator.vibrate(VibrationEffect.createWaveform(waveform, -1));
            else vibrator.vibrate(waveform, -1);
        }
    }

    void stop() {
        // A null token removes every pending callback, including the scheduled auto-stop.
        handler.removeCallbacksAndMessages(null);
        if (ringtone != null) { ringtone.stop(); ringtone = null; }
        if (player != null) { player.release(); player = null; }
        if (vibrator != null) vibrator.cancel();
    }
}
