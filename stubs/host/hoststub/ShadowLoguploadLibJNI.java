// Stand-in for the native library "logupload" (not in the tree) when the app runs under
// Robolectric: a shadow of loguploadlib.LoguploadLibJNI that answers its native methods in plain
// Java. Log lines are kept in the app's files dir (logupload/), an upload moves them to
// logupload/uploaded/, and the result goes to LoguploadLibJNI's own logupload_EndCB (0 = done,
// 1 = nothing to upload or upload mode off).
package hoststub;

import com.zennolor.audioconnect.loguploadlib.LoguploadLibJNI;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@Implements(LoguploadLibJNI.class)
public class ShadowLoguploadLibJNI {
    @RealObject
    private LoguploadLibJNI realLogupload;
    private int uploadMode;

    private static File dir() {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logupload");
        dir.mkdirs();
        return dir;
    }

    /** The mode is handed over in the object's field, as the native method takes no argument. */
    @Implementation
    protected void setLoguploadMode() {
        uploadMode = ReflectionHelpers.getField(realLogupload, "inLogUploadMode");
    }

    @Implementation
    protected void setKikiId() {
        byte[] local = ReflectionHelpers.getField(realLogupload, "stKikiID_st");
        byte[] remote = ReflectionHelpers.getField(realLogupload, "stKikiID_ss");
        write(new File(dir(), "kikiid"), (new String(local, StandardCharsets.UTF_8) + "\n"
                + new String(remote, StandardCharsets.UTF_8) + "\n").getBytes(StandardCharsets.UTF_8), false);
    }

    @Implementation
    protected void addLogData(int level, String tag, String message) {
        write(new File(dir(), "log.txt"), (level + "/" + tag + ": " + message).getBytes(StandardCharsets.UTF_8), true);
    }

    @Implementation
    protected void uploadLogForce() {
        realLogupload.logupload_StartCB();
        File log = new File(dir(), "log.txt");
        boolean done = false;
        if (uploadMode != 0 && log.exists()) {
            File uploaded = new File(new File(dir(), "uploaded"), "log." + System.currentTimeMillis());
            uploaded.getParentFile().mkdirs();
            done = log.renameTo(uploaded);
        }
        realLogupload.logupload_EndCB(done ? 0 : 1);
    }

    private static void write(File file, byte[] bytes, boolean append) {
        try (OutputStream out = new FileOutputStream(file, append)) {
            out.write(bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
