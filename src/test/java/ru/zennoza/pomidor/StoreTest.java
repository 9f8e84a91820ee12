package ru.zennoza.pomidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test public void everyCommandIsSavedAndComesBackOnTheNextStart() throws Exception {
        new Phone().run("saveTask", "name", "Сохранить");
        assertTrue(new String(Files.readAllBytes(new File(context.getFilesDir(), "focus-state.json").toPath()), "UTF-8").contains("Сохранить"));
        assertTrue(MainActivityTest.task(new Phone().state(), "Сохранить") != null);
    }

    @Test public void anUnreadableFileIsKeptForRecovery() throws Exception {
        Files.write(new File(context.getFilesDir(), "focus-state.json").toPath(), "{не json".getBytes("UTF-8"));
        JSONObject state = new Phone().state();
        assertTrue(state.getString("storageNotice").startsWith("Не удалось прочитать историю"));
        assertEquals(1, state.getJSONArray("tasks").length());
        File[] kept = context.getFilesDir().listFiles((folder, name) -> name.startsWith("recovery-") && name.endsWith(".json"));
        assertEquals("{не json", new String(Files.readAllBytes(kept[0].toPath()), "UTF-8"));
    }

    @Test public void aNewBootPausesTheTimerAtTheLastSave() throws Exception {
        Phone before = new Phone();
        before.run("start", "");
        before.wait(5);
        before.service.onDestroy();
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, 1);
        Phone after = new Phone();
        JSONObject state = after.state();
        assertEquals("paused", state.getString("status"));
        assertEquals(2700, state.getDouble("remaining"), 0.1);
        JSONObject segment = MainActivityTest.last(state, "history");
        assertEquals("work", segment.getString("kind"));
        assertEquals(300, segment.getDouble("seconds"), 0.1);
        assertTrue(state.getString("recoveryNotice").startsWith("Телефон перезагрузился"));
        assertEquals("", after.run("dismissRecovery", "").getString("recoveryNotice"));
    }
}
