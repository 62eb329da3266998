package com.zennolor.audioconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.ui.view.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import hoststub.ShadowHostBluetoothAdapter;
import standin.GaiaHeadset;
import standin.LorvevelEarbuds;

/**
 * Starts the app as a phone does, with Robolectric as the host: the application from the manifest,
 * the launcher activity from a MAIN/LAUNCHER intent, the splash video played to its end, then each
 * activity and service the app starts, printing every screen it reaches. Presses (-Dpress,
 * ';'-separated) are texts or #id names of buttons and dialog buttons, taken in order, each on the
 * screen then shown (one ending in '?' is skipped when absent); "@grant" / "@deny" answer the open
 * runtime-permission request, "@back" presses back. -Dheadset=none|tws|gaia chooses what the host's
 * Bluetooth holds; -Dpng=true writes each screen to target/screens.
 * Run: mvn -B test -Dtest=Launcher -Dheadset=tws
 */
@RunWith(Launcher.Host.class)
@Config(shadows = ShadowHostBluetoothAdapter.class)
public class Launcher {
    static final String ADDRESS = "00:1B:66:0A:0B:0C";
    /** The first start as a person answers it: notifications, terms, privacy policy (OK when offline), Bluetooth. */
    static final String FIRST_START = "@grant;Agree;Agree;OK?;Allow Bluetooth (nearby devices);@grant";
    private static final int VIDEO_MS = 3000;
    private static final int QUIET_MS = 1500, WAIT_MS = 10000, LINK_MS = 5;

    /** Robolectric's runner; -Dpng=true asks for its native graphics, which draws real pixels. */
    public static class Host extends RobolectricTestRunner {
        public Host(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        static {
            if (Boolean.getBoolean("png")) {
                System.setProperty("robolectric.graphicsMode", "NATIVE");
            }
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final PrintStream out;
    private final File pngDir;
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final List<String> screens = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private ShadowActivity.PermissionsRequest answered;
    private int startId;

    public Launcher() {
        this(System.out, Boolean.getBoolean("png") ? new File(System.getProperty("basedir", "."), "target/screens").getAbsoluteFile() : null);
    }

    Launcher(PrintStream out, File pngDir) {
        this.out = out;
        this.pngDir = pngDir;
    }

    @Test
    public void start() throws Exception {
        String headset = System.getProperty("headset", "none");
        String press = System.getProperty("press");
        walk(headset, press != null ? press : defaultPresses(headset));
    }

    /** The first start, then with a headset: choose it in the list and take each setup step's Next. */
    static String defaultPresses(String headset) {
        switch (headset) {
            case "tws":
                return FIRST_START + ";" + model(headset).getModelName() + "?;Next;Next;Next;Next;Next";
            case "gaia":
                return FIRST_START + ";" + model(headset).getModelName() + "?;Next;Next;Next;Next";
            default:
                return FIRST_START;
        }
    }

    /** The model the headset is named after: for tws the one whose model id the earbuds stand-in reports. */
    static Constants.DeviceModel model(String headset) {
        return "gaia".equals(headset) ? Constants.DeviceModel.RP_HD610N : Constants.DeviceModel.RZ_S50W;
    }

    /** Runs the app with the given headset and presses; returns each screen as printed. */
    List<String> walk(String headset, String presses) throws Exception {
        hostBluetooth(headset);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        launch.setComponent(app.getPackageManager().resolveActivity(launch, 0).getComponentInfo().getComponentName());
        // the splash video: android.resource://<package>/<id> as SplashActivity names it
        Uri video = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.splash_video);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, video), new ShadowMediaPlayer.MediaInfo(VIDEO_MS, 0));
        open(launch);
        out.println(describe());
        SurfaceView surface = find(stack.peek().get().getWindow().getDecorView(), SurfaceView.class);
        SurfaceHolder holder = surface.getHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VIDEO_MS));
        settle();
        for (String press : presses.isEmpty() ? new String[0] : presses.split(";")) {
            out.println("> " + press);
            boolean optional = press.endsWith("?");
            String label = optional ? press.substring(0, press.length() - 1).trim() : press.trim();
            boolean pressed = press(label);
            // as a person does, wait a while for the button to appear
            for (long until = System.currentTimeMillis() + WAIT_MS; !pressed && !optional && System.currentTimeMillis() < until; ) {
                pump();
                pressed = press(label);
            }
            if (!pressed && !optional) {
                out.println("  (not on this screen: stopped)");
                break;
            }
            if (pressed) {
                settle();
            }
        }
        return screens;
    }

    /** What the host's Bluetooth holds: the A2DP and headset profiles, and a paired, connected headset. */
    private void hostBluetooth(String headset) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));
        if ("none".equals(headset)) {
            return;
        }
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(model(headset).getModelName());
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        shadowOf(a2dp).addDevice(device, BluetoothProfile.STATE_CONNECTED);
        if ("gaia".equals(headset)) {
            GaiaHeadset.plugIn(app, device);
        } else {
            LorvevelEarbuds.attach(ADDRESS).answerAfter(LINK_MS);
        }
    }

    /** Lets the app run (its looper and the stand-ins' threads) and follows the activities it starts. */
    private void settle() throws Exception {
        String shown = null;
        long quietSince = System.currentTimeMillis();
        for (int i = 0; i < 20000 && System.currentTimeMillis() - quietSince < QUIET_MS; i++) {
            pump();
            String now = describe();
            if (!now.equals(shown)) {
                shown = now;
                quietSince = System.currentTimeMillis();
            }
        }
        screens.add(shown);
        out.println(shown);
        if (pngDir != null) {
            writePng();
        }
    }

    /** One millisecond of the phone: its main looper, and the activities and services the app starts. */
    private void pump() throws Exception {
        Thread.sleep(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            open(next);
        }
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null && service.getComponent() != null) {
            startService(service);
        }
    }

    /** The host runs a service the app starts: created once, then each start is a start command. */
    private void startService(Intent intent) throws Exception {
        Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls, intent).create();
            services.put(cls, service);
        }
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private void open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> previous = stack.peek();
        stack.push(Robolectric.buildActivity(cls, intent).setup());
        if (previous != null) {
            previous.pause().stop();
            if (previous.get().isFinishing()) {
                previous.destroy();
                stack.remove(previous);
            }
        }
    }

    private Activity current() {
        while (stack.size() > 1 && (stack.peek().get().isFinishing() || stack.peek().get().isDestroyed())) {
            ActivityController<? extends Activity> done = stack.pop();
            if (!done.get().isDestroyed()) {
                done.pause().stop().destroy();
            }
            stack.peek().start().resume();
        }
        return stack.peek().get();
    }

    private List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                shown.add(dialog);
            }
        }
        Collections.reverse(shown);
        return shown;
    }

    /** The screen: class, title, visible texts and [buttons], then each open dialog and permission request. */
    private String describe() {
        Activity activity = current();
        StringBuilder text = new StringBuilder("== " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"\n");
        texts(activity.getWindow().getDecorView(), text.append("  "));
        for (Dialog dialog : dialogs()) {
            texts(dialog.getWindow().getDecorView(), text.append("\n  dialog: "));
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != answered) {
            text.append("\n  permission request: ").append(Arrays.toString(request.requestedPermissions));
        }
        return text.toString();
    }

    private static void texts(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String s = ((TextView) view).getText().toString().replace('\n', ' ');
            boolean button = view instanceof Button || view.isClickable();
            text.append(button ? "[" + s + "]" : s).append(view instanceof CompoundButton
                    ? (((CompoundButton) view).isChecked() ? "(on)" : "(off)") : "").append(" | ");
        } else if (view.getId() != View.NO_ID && !(view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0)) {
            // a button without text by its id, an image by its id and picture (e.g. a battery bar)
            String name = "#" + view.getResources().getResourceEntryName(view.getId());
            Drawable image = view instanceof ImageView ? ((ImageView) view).getDrawable() : null;
            int picture = image == null ? 0 : shadowOf(image).getCreatedFromResId();
            name += picture > 0 ? ":" + view.getResources().getResourceEntryName(picture) : "";
            if (view.isClickable() || picture > 0) {
                text.append(view.isClickable() ? "[" + name + "]" : "<" + name + ">").append(" | ");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    private boolean press(String press) {
        Activity activity = current();
        if (press.equals("@back")) {
            activity.onBackPressed();
            return true;
        }
        if (press.equals("@grant") || press.equals("@deny")) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request == null || request == answered) {
                return false;
            }
            answered = request;
            String[] permissions = request.requestedPermissions;
            int[] results = new int[permissions.length];
            if (press.equals("@grant")) {
                shadowOf(app).grantPermissions(permissions);
            } else {
                Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            }
            activity.onRequestPermissionsResult(request.requestCode, permissions, results);
            return true;
        }
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : dialogs()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        roots.add(activity.getWindow().getDecorView());
        for (View root : roots) {
            View target = labelled(root, press);
            if (target != null) {
                return target.performClick();
            }
        }
        return false;
    }

    private static View labelled(View view, String press) {
        if (!view.isShown()) {
            return null;
        }
        boolean named = view.getId() != View.NO_ID && view.getId() >>> 24 == 0x7f
                && press.equals("#" + view.getResources().getResourceEntryName(view.getId()));
        if (named || view instanceof TextView && ((TextView) view).getText().toString().trim().equalsIgnoreCase(press)) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.isClickable() && v.isEnabled()) {
                    return v;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = labelled(((ViewGroup) view).getChildAt(i), press);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void writePng() throws IOException {
        View decor = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        pngDir.mkdirs();
        File file = new File(pngDir, String.format("%02d-%s.png", screens.size(), current().getClass().getSimpleName()));
        try (FileOutputStream png = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        out.println("  png: " + file);
    }
}
