package ru.zennoza.pomidor;

import android.app.Notification;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric and runs the steps of the file named by -Dsteps, one a line:
 * "ACTION [json]", "tap LABEL", "notification LABEL" or "wait MINUTES". Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void run() throws Exception {
        Phone phone = new Phone();
        for (String step : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
            step = step.trim();
            if (step.isEmpty()) continue;
            String[] parts = step.split(" ", 2);
            String rest = parts.length > 1 ? parts[1] : "";
            if (parts[0].equals("tap")) phone.tap(rest);
            else if (parts[0].equals("notification")) phone.notification(rest);
            else if (parts[0].equals("wait")) phone.wait(Integer.parseInt(rest));
            else phone.run(parts[0], rest);
            System.out.println("> " + step + "\nToast: " + ShadowToast.getTextOfLatestToast());
            Notification ongoing = phone.ongoing();
            if (ongoing != null) {
                StringBuilder actions = new StringBuilder();
                if (ongoing.actions != null) for (Notification.Action action : ongoing.actions) actions.append(" [").append(action.title).append(']');
                System.out.println("Notification: " + ongoing.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + ongoing.extras.getCharSequence(Notification.EXTRA_TEXT) + actions);
            }
            System.out.println(phone.screen.state.getText() + "\n");
        }
    }
}
