package com.zennolor.audioconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.Pair;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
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
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import hoststub.HostA2dp;
import hoststub.ShadowHostBluetoothAdapter;
import hoststub.ShadowHostInstrumentation;
import hoststub.ShadowHostJobScheduler;
import standin.GaiaHeadset;
import standin.LorvevelEarbuds;

/**
 * Starts the app as a phone does, with Robolectric as the host: the application from the manifest,
 * the launcher activity from a MAIN/LAUNCHER intent and the splash video played to its end (or, with
 * -Dlink=true, from the app's deep link, without the video), then each activity the app starts (with
 * its task flags), each service it starts or binds and each job it enqueues, printing every screen it
 * reaches, each notification it posts and each intent it hands to another app. Presses (-Dpress,
 * ';'-separated) are taps on texts or #id names of views, dialog buttons and list rows (scrolled to),
 * or on a notification's title, taken in order, each on the screen then shown (one ending in '?' is
 * skipped when absent); "@grant" / "@deny" answer the open runtime-permission request, "@back" presses
 * back, "@off" / "@on" switch the headset off or on (its A2DP link drops or is made again),
 * "@push:<title>:<key>=<value>&..." delivers a push message to the app. -Dheadset=none|tws|gaia
 * chooses what the host's Bluetooth holds; -Dpng=true writes each screen to target/screens.
 * Run: mvn -B test -Dtest=Launcher -Dheadset=tws
 */
@RunWith(Launcher.Host.class)
@Config(shadows = {ShadowHostBluetoothAdapter.class, ShadowHostInstrumentation.class, ShadowHostJobScheduler.class})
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
    private Map<String, String> notified = new HashMap<>();
    private ShadowActivity.PermissionsRequest answered;
    private int startId;
    /** Switches the walk's headset stand-in off for good (its threads ended). */
    private AutoCloseable headsetOff = () -> { };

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
        walk(headset, press != null ? press : defaultPresses(headset), Boolean.getBoolean("link"));
    }

    /** The first start, then with a headset: choose it in the list and take each setup step's Next. */
    static String defaultPresses(String headset) {
        switch (headset) {
            case "tws":
                return FIRST_START + ";" + model(headset).getModelName() + "?;Next;Next;Next;Next;Next;Next";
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

    /**
     * Runs the app with the given headset and presses, from its launcher or its deep link; returns each
     * screen as printed. Passed or failed, the headset is switched off at the end, so nothing of the
     * walk's stand-ins reaches a later one.
     */
    List<String> walk(String headset, String presses, boolean link) throws Exception {
        try {
            return play(headset, presses, link);
        } finally {
            headsetOff.close();
        }
    }

    private List<String> play(String headset, String presses, boolean link) throws Exception {
        hostBluetooth(headset);
        // the phone's location settings page, which the app looks for to know the phone has GPS
        ComponentName location = new ComponentName("com.android.settings", "com.android.settings.Settings$LocationSettingsActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(location);
        IntentFilter locationFilter = new IntentFilter(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        locationFilter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(location, locationFilter);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ComponentName launcher = app.getPackageManager().resolveActivity(launch, 0).getComponentInfo().getComponentName();
        if (link) {
            // a browser's link to the app: VIEW with the scheme of the launcher activity's other filter
            for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForActivity(launcher)) {
                if (filter.hasAction(Intent.ACTION_VIEW) && filter.countDataSchemes() > 0) {
                    launch = new Intent(Intent.ACTION_VIEW, Uri.parse(filter.getDataScheme(0) + "://")).addCategory(Intent.CATEGORY_BROWSABLE);
                }
            }
        }
        // the splash video: android.resource://<package>/<id> as SplashActivity names it
        Uri video = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.splash_video);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, video), new ShadowMediaPlayer.MediaInfo(VIDEO_MS, 0));
        open(launch.setComponent(launcher));
        out.println(describe());
        if (!link) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VIDEO_MS));
        }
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
            headsetOff = GaiaHeadset.plugIn(app, device)::end;
        } else {
            headsetOff = LorvevelEarbuds.attach(ADDRESS).answerAfter(LINK_MS)::end;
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

    /**
     * One millisecond of the phone: its main looper; the activities the app starts (those of other apps
     * printed), the services it starts or binds and the jobs it enqueues; its notifications.
     */
    private void pump() throws Exception {
        Thread.sleep(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
            open(next);
        } else if (next != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            String action = next.getAction() == null ? "" : next.getAction().substring(next.getAction().lastIndexOf('.') + 1);
            out.println("-> " + action + (next.getData() != null ? " " + next.getData() : "")
                    + (next.getComponent() != null ? " " + next.getComponent().flattenToShortString() : ""));
        }
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null && service.getComponent() != null) {
            running(service.getComponent()).withIntent(service).startCommand(0, ++startId);
        }
        Pair<Intent, ServiceConnection> bind = ((ShadowHostInstrumentation) Shadow.extract(ShadowInstrumentation.getInstrumentation())).nextBind();
        IBinder binder = bind == null ? null : running(bind.first.getComponent()).get().onBind(bind.first);
        if (binder != null) {
            bind.second.onServiceConnected(bind.first.getComponent(), binder);
        }
        Pair<JobInfo, JobWorkItem> work = ((ShadowHostJobScheduler) Shadow.extract(app.getSystemService(JobScheduler.class))).nextWork();
        if (work != null) {
            runJob(work.first, work.second);
        }
        Map<String, String> shown = new HashMap<>();
        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification notification = posted.getNotification();
            String line = ("-- notification " + notification.getChannelId() + ": " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)).replace('\n', ' ');
            if (!line.equals(notified.get(posted.getKey()))) {
                out.println(line);
            }
            shown.put(posted.getKey(), line);
        }
        notified = shown;
    }

    /** The phone's running instance of one of the app's services: created on its first start or bind. */
    private ServiceController<? extends Service> running(ComponentName component) throws Exception {
        Class<? extends Service> cls = Class.forName(component.getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls, new Intent().setComponent(component)).create();
            services.put(cls, service);
        }
        return service;
    }

    /**
     * The job scheduler runs a work item as a phone does: it binds the job's service and starts the job
     * with parameters whose callback hands out the work. What the work throws ends its thread only.
     */
    private void runJob(JobInfo job, JobWorkItem work) throws Exception {
        ConcurrentLinkedQueue<JobWorkItem> queue = new ConcurrentLinkedQueue<>(Collections.singleton(work));
        Binder callback = new Binder();
        callback.attachInterface((IJobCallback) Proxy.newProxyInstance(IJobCallback.class.getClassLoader(), new Class<?>[] {IJobCallback.class},
                (proxy, method, args) -> method.getName().equals("dequeueWork") ? queue.poll()
                        : method.getReturnType() == boolean.class ? Boolean.TRUE : null), IJobCallback.class.getName());
        IBinder engine = running(job.getService()).get().onBind(new Intent().setComponent(job.getService()));
        IJobService.Stub.asInterface(engine).startJob(new JobParameters(callback, null, job.getId(), job.getExtras(),
                job.getTransientExtras(), null, 0, false, false, false, null, null, null));
    }

    /**
     * Opens an activity in the task as a phone does with its flags: CLEAR_TASK ends the task first,
     * CLEAR_TOP ends those above an instance of the class (and that instance, unless SINGLE_TOP hands
     * it the intent), SINGLE_TOP hands the intent to an instance on top.
     */
    private void open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> previous = stack.peek();
        List<ActivityController<? extends Activity>> task = new ArrayList<>(stack);
        int at = 0, flags = intent.getFlags();
        while (at < task.size() && task.get(at).get().getClass() != cls) {
            at++;
        }
        boolean found = at < task.size(), singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        boolean clearTop = found && (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        List<ActivityController<? extends Activity>> ended = (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 ? task
                : clearTop ? task.subList(0, singleTop ? at : at + 1) : Collections.emptyList();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) == 0 && singleTop && found && (at == 0 || clearTop)) {
            for (ActivityController<? extends Activity> above : ended) {
                end(above, above == previous);
            }
            ActivityController<? extends Activity> reused = task.get(at);
            if (at == 0) {
                reused.pause();
            }
            reused.newIntent(intent);
            (at == 0 ? reused : reused.start()).resume().windowFocusChanged(true);
            return;
        }
        ActivityController<? extends Activity> shown = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true);
        stack.push(shown);
        // its window's surface (the splash video's) is made when it shows
        SurfaceView surface = shown.get().isFinishing() ? null : find(shown.get().getWindow().getDecorView(), SurfaceView.class);
        for (SurfaceHolder.Callback callback : surface == null ? List.<SurfaceHolder.Callback>of()
                : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(surface.getHolder());
        }
        if (previous != null && !ended.contains(previous)) {
            previous.pause().stop();
            if (previous.get().isFinishing()) {
                previous.destroy();
                stack.remove(previous);
            }
        }
        for (ActivityController<? extends Activity> old : ended) {
            end(old, old == previous);
        }
    }

    /** Ends an activity of the task: finished, and taken from where it is (resumed on top, else stopped) to destroyed. */
    private void end(ActivityController<? extends Activity> activity, boolean top) {
        stack.remove(activity);
        if (!activity.get().isDestroyed()) {
            activity.get().finish();
            (top ? activity.pause().stop() : activity).destroy();
        }
    }

    private Activity current() {
        while (stack.size() > 1 && (stack.peek().get().isFinishing() || stack.peek().get().isDestroyed())) {
            ActivityController<? extends Activity> done = stack.pop();
            if (!done.get().isDestroyed()) {
                done.pause().stop().destroy();
            }
            stack.peek().start().resume().windowFocusChanged(true);
        }
        return stack.peek().get();
    }

    /** The open dialogs of the activity shown (those of an activity below or gone are not on the screen). */
    private List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && (dialog.getOwnerActivity() == null || dialog.getOwnerActivity() == stack.peek().get())) {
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
            // a button without text by its id, an image by its id and picture (e.g. a battery bar), a slider by its level
            String name = "#" + view.getResources().getResourceEntryName(view.getId());
            Drawable image = view instanceof ImageView ? ((ImageView) view).getDrawable() : null;
            int picture = image == null ? 0 : shadowOf(image).getCreatedFromResId();
            name += picture > 0 ? ":" + view.getResources().getResourceEntryName(picture) : "";
            boolean level = view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate();
            name += level ? ":" + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax() : "";
            if (view.isClickable() || picture > 0 || level) {
                text.append(view.isClickable() ? "[" + name + "]" : "<" + name + ">").append(" | ");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** A press done: a clickable, enabled view (or a notification) tapped, or a permission request answered. */
    private boolean press(String press) throws Exception {
        Activity activity = current();
        if (press.equals("@back")) {
            activity.onBackPressed();
            return true;
        }
        if (press.startsWith("@push:")) {
            // a push as Firebase delivers it to the app's messaging service: "@push:<title>:<key>=<value>&..."
            String[] push = press.split(":", 3);
            Bundle message = new Bundle();
            message.putString("gcm.n.e", "1");
            message.putString("gcm.n.title", push[1]);
            message.putString("gcm.n.body", push[1]);
            for (String pair : push.length > 2 ? push[2].split("&") : new String[0]) {
                message.putString(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
            Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
            ComponentName messaging = app.getPackageManager().resolveService(event, 0).getComponentInfo().getComponentName();
            ((FirebaseMessagingService) running(messaging).get()).onMessageReceived(new RemoteMessage(message));
            return true;
        }
        if (press.equals("@off") || press.equals("@on")) {
            // the headset switched off or on: the phone's A2DP link to it drops or is made again
            HostA2dp.power(app, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS), press.equals("@on"));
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
            View target = scrolledTo(root, press);
            if (target != null) {
                tap(root, target);
                return true;
            }
        }
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        for (StatusBarNotification posted : notifications.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            // named by its title, or without one by the first line of its text, as the phone shows it
            CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
            String heading = title != null ? title.toString() : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).split("\n")[0];
            if (press.equalsIgnoreCase(heading) && notification.contentIntent != null) {
                notification.contentIntent.send();
                if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    notifications.cancel(posted.getTag(), posted.getId());
                }
                return true;
            }
        }
        return false;
    }

    /** The view labelled so in a window, its lists and scroll views scrolled to it as a finger does (down, then up). */
    private static View scrolledTo(View root, String press) {
        View found = labelled(root, press);
        for (int direction : new int[] {1, -1}) {
            View list;
            for (int page = 0; found == null && page < 50 && (list = scrollable(root, direction)) != null; page++) {
                if (list instanceof AbsListView) {
                    ((AbsListView) list).scrollListBy(direction * list.getHeight());
                } else {
                    list.scrollBy(0, direction * list.getHeight());
                }
                found = labelled(root, press);
            }
        }
        if (found != null) {
            found.requestRectangleOnScreen(new Rect(0, 0, found.getWidth(), found.getHeight()), true);
        }
        return found;
    }

    private static View scrollable(View view, int direction) {
        if (!view.isShown()) {
            return null;
        } else if (view.canScrollVertically(direction)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = scrollable(((ViewGroup) view).getChildAt(i), direction);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A finger's tap on the middle of a view: touch down and up there, through its window. */
    private static void tap(View root, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent touch = MotionEvent.obtain(now, now, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
            touch.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            root.dispatchTouchEvent(touch);
            touch.recycle();
        }
    }

    /** The view whose text (or #id name) is the press, if it or a view around it is clickable and enabled. */
    private static View labelled(View view, String press) {
        if (!view.isShown()) {
            return null;
        }
        boolean named = view.getId() != View.NO_ID && view.getId() >>> 24 == 0x7f
                && press.equals("#" + view.getResources().getResourceEntryName(view.getId()));
        if (named || view instanceof TextView && ((TextView) view).getText().toString().trim().equalsIgnoreCase(press)) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.isClickable() && v.isEnabled()) {
                    return view;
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
