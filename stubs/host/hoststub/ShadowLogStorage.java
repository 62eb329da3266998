// Stand-in for the native library "logstorage" (not in the tree) when the app runs under
// Robolectric: a shadow of util.LogStorage that answers its native methods in plain Java. It keeps
// the log data as files under the config dir, uploads a stored log to the cloud storage at
// contentBaseUrl (in tests the log-storage stand-in, standin.StandInServers) and reports results
// through LogStorage's own Java callbacks, on a worker thread as the library does. It holds none of
// the library's hidden values: pre-signed URLs point at the placeholder host in contentBaseUrl.
package hoststub;

import com.zennolor.audioconnect.util.LogStorage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Implements(LogStorage.class)
public class ShadowLogStorage {
    /** Where pre-signed URLs point and stored logs are uploaded (PUT to contentBaseUrl + key). */
    public static String contentBaseUrl = "https://log-storage.example/";
    private static final String MODE_FILE = "logstorage.mode";

    @RealObject
    private LogStorage realLogStorage;
    private File configDir;
    private int mode = LogStorage.MODE.UNSET.getValue();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "logstorage");
        thread.setDaemon(true);
        return thread;
    });

    @Implementation
    protected void setConfigDir(String dir) {
        configDir = new File(dir);
        configDir.mkdirs();
        File modeFile = new File(configDir, MODE_FILE);
        try {
            mode = modeFile.exists() ? Integer.parseInt(read(modeFile).trim()) : LogStorage.MODE.UNSET.getValue();
        } catch (IOException | NumberFormatException e) {
            mode = LogStorage.MODE.UNSET.getValue();
        }
    }

    @Implementation
    protected void setLogstorageMode(int newMode) {
        mode = newMode;
        if (configDir != null) {
            write(new File(configDir, MODE_FILE), Integer.toString(newMode).getBytes(StandardCharsets.UTF_8), false);
        }
    }

    @Implementation
    protected int getLogstorageMode() {
        return mode;
    }

    @Implementation
    protected void addLogDataInLogcatFormat(String key, int level, String tag, String data) {
        append(key, "??VDIWEF".charAt(Math.max(2, Math.min(level, 7))) + "/" + tag + ": " + data + "\n");
    }

    @Implementation
    protected void addLogDataInFreeFormat(String key, String body) {
        append(key, body + "\n");
    }

    /** Adds a file's contents to the key's log, then stores the key's log. */
    @Implementation
    protected void addLogDataInFile(String key, String filepath) {
        try {
            append(key, read(new File(filepath)));
        } catch (IOException e) {
            realLogStorage.informToActivity("addLogDataInFile: " + e.getMessage());
        }
        storageForce(key);
    }

    /**
     * Takes the key's log out at once (the app erases the key right after this call), then uploads it
     * to the cloud storage under the key. NO_UPLOAD unless the mode is UPLOAD, NO_DATA when the key
     * has no log, FAILED when the upload fails.
     */
    @Implementation
    protected void storageForce(String key) {
        File log = logFile(key);
        boolean upload = mode == LogStorage.MODE.UPLOAD.getValue();
        byte[] data = null;
        if (upload && log != null && log.exists()) {
            try {
                data = Files.readAllBytes(log.toPath());
                log.delete();
            } catch (IOException e) {
                realLogStorage.informToActivity("storageForce: " + e.getMessage());
            }
        }
        byte[] body = data;
        worker.execute(() -> {
            realLogStorage.logstorage_StartCB();
            int result;
            if (!upload) {
                result = LogStorage.LOG_STORAGE_RET_STATUS.LOG_STORAGE_RET_STATUS_NO_UPLOAD.getId();
            } else if (body == null) {
                result = LogStorage.LOG_STORAGE_RET_STATUS.LOG_STORAGE_RET_STATUS_NO_DATA.getId();
            } else {
                result = upload(key, body)
                        ? LogStorage.LOG_STORAGE_RET_STATUS.LOG_STORAGE_RET_STATUS_SUCCESS.getId()
                        : LogStorage.LOG_STORAGE_RET_STATUS.LOG_STORAGE_RET_STATUS_FAILED.getId();
            }
            realLogStorage.logstorage_EndCB(key, result);
        });
    }

    /** Erases the key's log; an empty key erases every log. */
    @Implementation
    protected void eraseLogData(String key) {
        if (configDir == null) {
            return;
        }
        if (key.isEmpty()) {
            File[] logs = configDir.listFiles((dir, name) -> name.endsWith(".log"));
            if (logs != null) {
                for (File log : logs) {
                    log.delete();
                }
            }
        } else {
            logFile(key).delete();
        }
    }

    @Implementation
    protected void getPreSignedURL(int requestCode, String filepath) {
        worker.execute(() -> realLogStorage.logstorage_callback(requestCode, 0, contentBaseUrl + filepath));
    }

    private boolean upload(String key, byte[] body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(contentBaseUrl + key).openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            realLogStorage.informToActivity("upload " + key + ": " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private File logFile(String key) {
        return (configDir == null) ? null : new File(configDir, key.replaceAll("[^A-Za-z0-9._-]", "_") + ".log");
    }

    private void append(String key, String text) {
        File log = logFile(key);
        if (log == null) {
            realLogStorage.informToActivity("no config dir, log of " + key + " dropped");
            return;
        }
        write(log, text.getBytes(StandardCharsets.UTF_8), true);
    }

    private void write(File file, byte[] bytes, boolean append) {
        try (OutputStream out = new FileOutputStream(file, append)) {
            out.write(bytes);
        } catch (IOException e) {
            realLogStorage.informToActivity("write " + file.getName() + ": " + e.getMessage());
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
