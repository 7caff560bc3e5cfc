/*
 * A process-wide logger: log always writes to logcat, and once setup has named files/logs/app.log
 * under the app's files directory, it also appends a timestamped line there. Both methods lock the
 * instance, so lines from different threads do not interleave in the file.
 */
package media.opus;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs to logcat and, once setup has run, appends each line to files/logs/app.log for diagnosis.
 */
public final class LogReporter {
    private static final LogReporter INSTANCE = new LogReporter();
    private File logFile;

    private LogReporter() {
    }

    public static LogReporter getInstance() {
        return INSTANCE;
    }

    public synchronized void setup(Context context) {
        File dir = new File(context.getFilesDir(), "logs");
        dir.mkdirs();
        logFile = new File(dir, "app.log");
    }

    public synchronized void log(String tag, String message) {
        Log.i(tag, message);
        // Before setup has run, lines go to logcat only.
        if (logFile == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(time + " " + tag + ": " + message + "\n");
        } catch (IOException e) {
            Log.w("LogReporter", "cannot write " + logFile + ": " + e.getMessage());
        }
    }
}
