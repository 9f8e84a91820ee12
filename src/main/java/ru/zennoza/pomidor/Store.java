/*
 * Holds the app's whole state as one JSON document inside a FocusEngine and writes it to
 * focus-state.json through AtomicFile. One shared instance is built lazily by get(). Its
 * constructor loads the file, keeps a copy of unreadable content, builds the engine with a
 * wall/elapsed/boot clock, ensures a "media" array and saves at once. The public operations are
 * synchronized on the instance and save after they change the engine. snapshot() advances the
 * engine before producing a view, so callers always see time that has passed. restore() checks the
 * shape of an import before it replaces the engine.
 */
package ru.zennoza.pomidor;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AtomicFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Owns the durable document through an atomic file writer. */
public final class Store {
    /**
     * Process-wide instance, created on the first get() call.
     */
    private static Store instance;
    final Context context;
    final AtomicFile file;
    FocusEngine engine;
    /**
     * Stays empty unless loading failed; snapshot() passes it to views as storageNotice.
     */
    String loadNotice = "";

    private Store(Context context) throws Exception {
        // The application context is kept so the long-lived instance does not hold the Activity or
        // Service that first called get().
        this.context = context.getApplicationContext();
        file = new AtomicFile(new File(this.context.getFilesDir(), "focus-state.json"));
        JSONObject loaded = null;
        // A missing file leaves loaded as null, and FocusEngine receives it that way.
        if (file.getBaseFile().exists()) try {
            loaded = new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8));
        } catch (Exception corruption) {
            // The unreadable bytes are copied to a millisecond-stamped recovery file, because
            // save() at the end of the constructor overwrites the base file with the fresh
            // engine's data.
            File recovery = new File(this.context.getFilesDir(), "recovery-" + System.currentTimeMillis() + ".json");
            try (FileOutputStream output = new FileOutputStream(recovery)) { output.write(file.readFully()); }
            loadNotice = "Не удалось прочитать историю. Исходный файл сохранён для восстановления.";
        }
        engine = new FocusEngine(loaded, clock());
        if (!engine.data.has("media")) engine.data.put("media", new JSONArray());
        save();
    }

    /**
     * On API 24+ the boot counter from global settings is used (0 if absent); older devices read
     * the kernel boot id. If that fails, boot wall time is estimated as now minus elapsed time and
     * bucketed into 300000 ms steps to absorb drift between the two readings: wall 1000000000
     * minus elapsed 400000 gives 999600000 / 300000 = 3332, so "legacy-3332".
     */
    String bootId() { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { return String.valueOf(Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, 0)); } try (BufferedReader r = new BufferedReader(new FileReader("/proc/sys/kernel/random/boot_id"))) { return r.readLine(); } catch (Exception e) { return "legacy-" + ((System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 300000L); } }

    /**
     * Gives FocusEngine wall-clock time, boot-relative elapsed time and the boot id above.
     */
    FocusEngine.Clock clock() { return new FocusEngine.Clock() { public long wall() { return System.currentTimeMillis(); } public long elapsed() { return SystemClock.elapsedRealtime(); } public String boot() { return bootId(); } }; }

    /**
     * Class-level synchronization makes concurrent first calls build one instance; if the
     * constructor throws, instance stays null and the next call tries again.
     */
    static synchronized Store get(Context context) throws Exception {
        if (instance == null) instance = new Store(context);
        return instance;
    }

    /**
     * On any write error failWrite discards the partial temporary file, so the previous base file
     * remains, and the error is rethrown to the caller.
     */
    synchronized void save() throws Exception {
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(engine.data.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (Exception error) { file.failWrite(output); throw error; }
    }

    synchronized boolean advance() throws Exception { boolean changed = engine.advance(); if (changed) save(); return changed; }
    /**
     * Stores the engine's current remaining() value as remainingMs before touch() and save(), so a
     * reload resumes from this moment.
     */
    synchronized void checkpoint() throws Exception { engine.data.put("remainingMs", engine.remaining()); engine.touch(); save(); }
    /**
     * The view is extended with the media array and the load notice, neither of which
     * engine.snapshot() supplies here.
     */
    synchronized JSONObject snapshot() throws Exception { if (engine.advance()) save(); JSONObject view = engine.snapshot(); view.put("media", engine.data.getJSONArray("media")); view.put("storageNotice", loadNotice); return view; }
    synchronized void command(String name, JSONObject payload) throws Exception { engine.command(name, payload); save(); }
    /**
     * Checkpoints first so the backup holds the current remaining time; reparsing the serialized
     * text gives a separate object from the live data.
     */
    synchronized JSONObject backup() throws Exception { checkpoint(); return new JSONObject(engine.data.toString()); }

    /**
     * Requires schemaVersion 1 and segments, tasks and settings of the right JSON types. The
     * candidate's snapshot() runs before the swap, so an import that fails there throws and leaves
     * the current engine and file untouched.
     */
    synchronized void restore(JSONObject imported) throws Exception {
        if (imported.optInt("schemaVersion") != 1 || imported.optJSONArray("segments") == null || imported.optJSONArray("tasks") == null || imported.optJSONObject("settings") == null) {
            throw new JSONException("Это не резервная копия Фокуса");
        }
        // The boot field of the import is overwritten with "imported" before the engine is built
        // from it.
        imported.put("boot", "imported");
        FocusEngine candidate = new FocusEngine(imported, clock());
        if (!candidate.data.has("media")) candidate.data.put("media", new JSONArray());
        candidate.snapshot();
        engine = candidate;
        save();
    }
}
