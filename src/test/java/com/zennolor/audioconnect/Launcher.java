package com.zennolor.audioconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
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
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.gaia.data.DataStore;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.manager.GPSManager;
import com.zennolor.audioconnect.manager.PermissionManager;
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
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import hoststub.HostA2dp;
import hoststub.ShadowGeocoderService;
import hoststub.ShadowHostBluetoothAdapter;
import hoststub.ShadowHostBluetoothDevice;
import hoststub.ShadowHostInstrumentation;
import hoststub.ShadowHostJobScheduler;
import jp.melvalia.lib.baristacore.gaia.GaiaLink;
import jp.melvalia.lib.baristacore.service.BluetoothLink;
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
 * skipped when absent); "#id=text" or "hint=text" types text into a field in place of what it holds;
 * "@grant" / "@deny" answer the open runtime-permission request, "@back" is the back key (from another
 * app: back to the app), "@allow:PERMISSION" grants it on the app's details page in the phone's
 * settings, "@restart" ends the app's process and starts it again from its icon, "@off" / "@on" switch
 * the headset off or on (its A2DP link drops or is made again), "@off:restart" switches the earbuds off
 * as they next restart (their A2DP link drops and is not made again), "@battery:<right>,<left>" (gaia:
 * "@battery:<level>") has it report new battery levels, "@push:<title>:<key>=<value>&..." delivers a
 * push message to the app, "@at:<lat>,<lon>:<place>" puts the phone at a place the geocoder knows by
 * that name, "@wait:<seconds>" lets time pass (delayed work runs, alarms fire when due), "@offline" /
 * "@online" take its network away or give it back; "<label>@<x>[,<y>]" touches that point of the view
 * (fractions across and down; a view that only listens to touches too) and "><x>[,<y>]" drags on from
 * it. A press reaches the top window only (the last dialog opened, else the screen); an activity's
 * surface is destroyed when it stops. -Dheadset=none|tws|gaia chooses what the host's Bluetooth holds
 * (with -Dpaired=false the headset is near the phone, not paired, beside a device of another kind;
 * -Dmodel=RP_HD610N_J the other gaia model); -Dpng=true writes each screen to target/screens.
 * Run: mvn -B test -Dtest=Launcher -Dheadset=tws
 */
@RunWith(Launcher.Host.class)
@Config(shadows = {ShadowHostBluetoothAdapter.class, ShadowHostBluetoothDevice.class, ShadowHostInstrumentation.class, ShadowHostJobScheduler.class})
public class Launcher {
    static final String ADDRESS = "00:1B:66:0A:0B:0C", OTHER_ADDRESS = "00:1B:66:0D:0E:0F";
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
    /** The bind intent of each connection bound to a running service, and the services started. */
    private final Map<ServiceConnection, Intent> bindings = new HashMap<>();
    private final Set<ComponentName> started = new HashSet<>();
    /** The work of each service's running job; null once the job has ended, until its service is destroyed. */
    private final Map<ComponentName, Queue<JobWorkItem>> jobs = new HashMap<>();
    private Map<String, String> notified = new HashMap<>();
    /** The permission requests answered (each activity keeps its last, answered or not). */
    private final Set<ShadowActivity.PermissionsRequest> answered = new HashSet<>();
    /** How often each permission was refused since it was last granted (the phone's, which outlives the process). */
    private final Map<String, Integer> refusals = new HashMap<>();
    private LorvevelEarbuds earbuds;
    private GaiaHeadset gaia;
    /** Each alarm set, by when it comes due on the phone's elapsed time. */
    private final Map<ShadowAlarmManager.ScheduledAlarm, Long> alarms = new HashMap<>();
    /** The activities whose window has its surface. */
    private final Set<Activity> surfaced = new HashSet<>();
    private int startId;
    /** the other app in front of the app's screen: the intent the app handed to it */
    private Intent away;
    /** the intent that started the bottom activity of the app's task: its first start's, or that of the start that cleared it */
    private Intent root;
    private boolean paired = true;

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
        paired = !"false".equals(System.getProperty("paired"));
        walk(headset, press != null ? press : defaultPresses(headset), Boolean.getBoolean("link"));
    }

    /** The first start, then with a headset: choose it in the list and take each setup step's Next (tws: agreeing to usage logs when asked). */
    static String defaultPresses(String headset) {
        switch (headset) {
            case "tws":
                return FIRST_START + ";" + model(headset).getModelName() + "?;Next;Agree?;Next;Next;Next;Next;Next";
            case "gaia":
                // the model with a colour choice has one page more
                return FIRST_START + ";" + model(headset).getModelName() + "?;Next;Next;Next;Next"
                        + (model(headset) == Constants.DeviceModel.RP_HD610N ? ";Next" : "");
            default:
                return FIRST_START;
        }
    }

    /** The model the headset is named after and whose model id it reports: for gaia -Dmodel's (RP_HD610N by default). */
    static Constants.DeviceModel model(String headset) {
        return "gaia".equals(headset) ? Constants.DeviceModel.valueOf(System.getProperty("model", "RP_HD610N")) : Constants.DeviceModel.RZ_S50W;
    }

    /**
     * A new process of the app: its singletons start anew (one sandbox holds the app's classes for all its
     * runs), and the gaia DataStore, which the application makes at its start, on the application now running.
     */
    public static void newProcess() throws ReflectiveOperationException {
        Object[][] singletons = {{DeviceManager.class, "Inst"}, {PermissionManager.class, "Inst"},
                {PermissionManager.class, "isDeviceGpsSupport"}, {GPSManager.class, "gpsManager"}, {GaiaLink.class, "instance"}, {BluetoothLink.class, "instance"},
                {DataStore.class, "instance"}};
        for (Object[] singleton : singletons) {
            Field field = ((Class<?>) singleton[0]).getDeclaredField((String) singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        DataStore.Companion.init(RuntimeEnvironment.getApplication());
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
            if (gaia != null) {
                gaia.end();
            } else if (earbuds != null) {
                earbuds.end();
            }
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
        // the splash video: android.resource://<package>/<id> as SplashActivity names it
        Uri video = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.splash_video);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, video), new ShadowMediaPlayer.MediaInfo(VIDEO_MS, 0));
        launch(link);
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

    /** Starts the app from its launcher icon, the splash video played to its end, or from its deep link. */
    private void launch(boolean link) throws Exception {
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
        // the phone's home screen names the activity alone, without the package that resolved it
        open(launch.setPackage(null).setComponent(launcher));
        out.println(describe());
        if (!link) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VIDEO_MS));
        }
    }

    /**
     * What the host's Bluetooth holds: the A2DP and headset profiles, and a paired, connected headset,
     * or (not paired) one near the phone in pairing mode beside a device of another kind.
     */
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
        if (paired) {
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
            shadowOf(adapter).setBondedDevices(Collections.singleton(device));
            shadowOf(a2dp).addDevice(device, BluetoothProfile.STATE_CONNECTED);
        } else {
            BluetoothDevice other = adapter.getRemoteDevice(OTHER_ADDRESS);
            shadowOf(other).setName("Speaker");
            ((ShadowHostBluetoothAdapter) Shadow.extract(adapter)).nearby(device, other);
        }
        if ("gaia".equals(headset)) {
            gaia = GaiaHeadset.plugIn(app, device);
            gaia.modelId = model(headset).getModelId().getInt();
        } else {
            earbuds = LorvevelEarbuds.attach(ADDRESS).answerAfter(LINK_MS);
        }
    }

    /**
     * Lets the app run (its looper and the stand-ins' threads) and follows the activities it starts, until
     * the screen has stayed the same for QUIET_MS on the phone's clock (the app's own delays) and on the
     * host's (the stand-ins' threads) alike: on a loaded machine the phone's clock runs slower.
     */
    private void settle() throws Exception {
        String shown = null;
        long quietSince = System.currentTimeMillis(), phoneQuietSince = SystemClock.uptimeMillis();
        for (int i = 0; i < 20000 && (System.currentTimeMillis() - quietSince < QUIET_MS || SystemClock.uptimeMillis() - phoneQuietSince < QUIET_MS); i++) {
            pump();
            String now = describe();
            if (!now.equals(shown)) {
                shown = now;
                quietSince = System.currentTimeMillis();
                phoneQuietSince = SystemClock.uptimeMillis();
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
     * printed and shown in front of the app, whose screen is paused and stopped), the services it starts
     * or binds and the jobs it enqueues; its notifications.
     */
    private void pump() throws Exception {
        Thread.sleep(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
            open(next);
        } else if (next != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            out.println("-> " + named(next));
            if (away == null) {
                stop(stack.peek());
            }
            away = next;
        }
        ShadowActivity.PermissionsRequest request = pending(stack.peek().get());
        if (request != null && Arrays.stream(request.requestedPermissions).allMatch(asked -> refusals.getOrDefault(asked, 0) > 1)) {
            // each permission asked refused twice: the phone refuses the request at once, without a dialog
            answer(stack.peek().get(), request, false);
        }
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null && service.getComponent() != null) {
            started.add(service.getComponent());
            running(service.getComponent()).withIntent(service).startCommand(0, ++startId);
        }
        Pair<Intent, ServiceConnection> bind = ((ShadowHostInstrumentation) Shadow.extract(ShadowInstrumentation.getInstrumentation())).nextBind();
        if (bind != null && bind.first == null) {
            unbind(bind.second);
        } else if (bind != null) {
            bindings.put(bind.second, bind.first);
            IBinder binder = running(bind.first.getComponent()).get().onBind(bind.first);
            if (binder != null) {
                bind.second.onServiceConnected(bind.first.getComponent(), binder);
            }
        }
        Pair<JobInfo, JobWorkItem> work = ((ShadowHostJobScheduler) Shadow.extract(app.getSystemService(JobScheduler.class))).nextWork();
        if (work != null) {
            runJob(work.first, work.second);
        }
        endJobs();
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

    /** An intent to another app as printed: its action's last part, data and component. */
    private static String named(Intent intent) {
        String action = intent.getAction() == null ? "" : intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
        return action + (intent.getData() != null ? " " + intent.getData() : "")
                + (intent.getComponent() != null ? " " + intent.getComponent().flattenToShortString() : "");
    }

    /**
     * Time passes on the phone: its clock moves on a second at a time, running the app's delayed work,
     * and each alarm fires once due (one set on the wall clock that long after it was set, as the app asked).
     */
    private void pass(long seconds) throws Exception {
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        for (long second = 0; second < seconds; second++) {
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
                boolean wall = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
                alarms.putIfAbsent(alarm, wall ? SystemClock.elapsedRealtime() + alarm.getTriggerAtMs() - System.currentTimeMillis() : alarm.getTriggerAtMs());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
                if (alarms.getOrDefault(alarm, Long.MAX_VALUE) <= SystemClock.elapsedRealtime()) {
                    alarms.remove(alarm);
                    shadowOf(alarmManager).fireAlarm(alarm);
                }
            }
            pump();
        }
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
     * A client unbinds: a service left with none that was not started ends, as on a phone (onUnbind with
     * its bind intent, then onDestroy), and a later bind makes it anew; a started one lives on.
     */
    private void unbind(ServiceConnection connection) throws Exception {
        Intent intent = bindings.remove(connection);
        if (intent != null && !started.contains(intent.getComponent())
                && bindings.values().stream().noneMatch(bound -> bound.getComponent().equals(intent.getComponent()))) {
            services.remove(Class.forName(intent.getComponent().getClassName())).withIntent(intent).unbind().destroy();
        }
    }

    /**
     * The job scheduler runs a work item as a phone does: it hands it to the job of its service still running,
     * else binds a new instance of the service and starts a job with parameters whose callback hands out the
     * work. What the work throws ends its thread only.
     */
    private void runJob(JobInfo job, JobWorkItem work) throws Exception {
        Queue<JobWorkItem> queue;
        synchronized (jobs) {
            endJobs();
            if (jobs.get(job.getService()) != null) {
                jobs.get(job.getService()).add(work);
                return;
            }
            jobs.put(job.getService(), queue = new ArrayDeque<>(Collections.singleton(work)));
        }
        Binder callback = new Binder();
        callback.attachInterface((IJobCallback) Proxy.newProxyInstance(IJobCallback.class.getClassLoader(), new Class<?>[] {IJobCallback.class},
                (proxy, method, args) -> method.getName().equals("dequeueWork") ? dequeue(job.getService(), queue)
                        : method.getReturnType() == boolean.class ? Boolean.TRUE : null), IJobCallback.class.getName());
        IBinder engine = running(job.getService()).get().onBind(new Intent().setComponent(job.getService()));
        IJobService.Stub.asInterface(engine).startJob(new JobParameters(callback, null, job.getId(), job.getExtras(),
                job.getTransientExtras(), null, 0, false, false, false, null, null, null));
    }

    /** The job's next work item; with none left the job ends (its service is then unbound and destroyed). */
    private JobWorkItem dequeue(ComponentName service, Queue<JobWorkItem> queue) {
        synchronized (jobs) {
            JobWorkItem next = queue.poll();
            if (next == null) {
                jobs.put(service, null);
            }
            return next;
        }
    }

    /** Unbinds and destroys the service of each job ended, as the phone does once a job's work is done. */
    private void endJobs() throws Exception {
        synchronized (jobs) {
            for (Iterator<Map.Entry<ComponentName, Queue<JobWorkItem>>> job = jobs.entrySet().iterator(); job.hasNext(); ) {
                Map.Entry<ComponentName, Queue<JobWorkItem>> ended = job.next();
                if (ended.getValue() == null) {
                    job.remove();
                    services.remove(Class.forName(ended.getKey().getClassName())).unbind().destroy();
                }
            }
        }
    }

    /**
     * Opens an activity in the task as a phone does with its flags: CLEAR_TASK ends the task first,
     * CLEAR_TOP ends those above an instance of the class (and that instance, unless SINGLE_TOP hands
     * it the intent), SINGLE_TOP hands the intent to an instance on top; NEW_TASK without these or
     * MULTIPLE_TASK, with the intent that started the task or (RESET_TASK_IF_NEEDED, as a home screen's)
     * for another activity than that intent's, brings the task to the front as it was and starts
     * nothing. In front of another app, the app comes back with its screen already stopped.
     */
    private void open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> previous = stack.peek();
        boolean back = away != null;
        away = null;
        List<ActivityController<? extends Activity>> task = new ArrayList<>(stack);
        int at = 0, flags = intent.getFlags();
        boolean reset = root != null && (flags & Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) != 0 && !intent.getComponent().equals(root.getComponent());
        if ((flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && (intent.filterEquals(root) || reset) && (flags & (Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_MULTIPLE_TASK)) == 0) {
            if (back) {
                show(previous.restart().resume());
            }
            return;
        }
        while (at < task.size() && task.get(at).get().getClass() != cls) {
            at++;
        }
        boolean found = at < task.size(), singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        boolean clearTop = found && (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        List<ActivityController<? extends Activity>> ended = (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 ? task
                : clearTop ? task.subList(0, singleTop ? at : at + 1) : Collections.emptyList();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) == 0 && singleTop && found && (at == 0 || clearTop)) {
            for (ActivityController<? extends Activity> above : ended) {
                end(above, above == previous && !back);
            }
            ActivityController<? extends Activity> reused = task.get(at);
            if (at == 0 && !back) {
                reused.pause();
            }
            reused.newIntent(intent);
            show((at == 0 && !back ? reused : reused.start()).resume());
            return;
        }
        if (task.isEmpty() || (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            root = intent;
        }
        ActivityController<? extends Activity> shown = Robolectric.buildActivity(cls, intent).setup();
        stack.push(shown);
        show(shown);
        if (previous != null && !ended.contains(previous)) {
            if (!back) {
                stop(previous);
            }
            if (previous.get().isFinishing()) {
                previous.destroy();
                stack.remove(previous);
            }
        }
        for (ActivityController<? extends Activity> old : ended) {
            end(old, old == previous && !back);
        }
    }

    /** Ends an activity of the task: finished, and taken from where it is (resumed on top, else stopped) to destroyed. */
    private void end(ActivityController<? extends Activity> activity, boolean top) {
        stack.remove(activity);
        if (!activity.get().isDestroyed()) {
            activity.get().finish();
            if (top) {
                stop(activity);
            }
            activity.destroy();
        }
    }

    /** The activity resumed on top: its window takes focus and its surface is made. */
    private void show(ActivityController<? extends Activity> activity) {
        activity.windowFocusChanged(true);
        surface(activity.get(), true);
    }

    /** The activity shown is paused and stopped, its surface destroyed (only the one on top has a surface). */
    private void stop(ActivityController<? extends Activity> activity) {
        activity.pause().stop();
        surface(activity.get(), false);
    }

    /** Its window's surface (the splash video's): made when the activity shows, destroyed when it stops, as a phone's window does. */
    private void surface(Activity activity, boolean made) {
        SurfaceView surface = find(activity.getWindow().getDecorView(), SurfaceView.class);
        if (surface == null || made && activity.isFinishing() || !(made ? surfaced.add(activity) : surfaced.remove(activity))) {
            return;
        }
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            if (made) {
                callback.surfaceCreated(surface.getHolder());
            } else {
                callback.surfaceDestroyed(surface.getHolder());
            }
        }
    }

    Activity current() {
        while (stack.size() > 1 && (stack.peek().get().isFinishing() || stack.peek().get().isDestroyed())) {
            ActivityController<? extends Activity> done = stack.pop();
            if (!done.get().isDestroyed()) {
                if (away == null) {
                    stop(done);
                }
                done.destroy();
            }
            if (away == null) {
                show(stack.peek().start().resume());
            }
        }
        return stack.peek().get();
    }

    /** The open dialogs of the activity shown, the last opened first (those of an activity below or gone are not on the screen). */
    private List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context owner = dialog.getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (dialog.isShowing() && (!(owner instanceof Activity) || owner == stack.peek().get())) {
                shown.add(dialog);
            }
        }
        Collections.reverse(shown);
        return shown;
    }

    /** The screen: class, title, visible texts and [buttons], then each open dialog and permission request; or the other app's. */
    private String describe() {
        Activity activity = current();
        if (away != null) {
            return "== (another app) " + named(away);
        }
        StringBuilder text = new StringBuilder("== " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"\n");
        texts(activity.getWindow().getDecorView(), text.append("  "));
        for (Dialog dialog : dialogs()) {
            texts(dialog.getWindow().getDecorView(), text.append("\n  dialog: "));
        }
        ShadowActivity.PermissionsRequest request = pending(activity);
        if (request != null) {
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
            text.append(button ? "[" + s + "]" : s).append(checked(view)).append(" | ");
        } else if (view.getId() != View.NO_ID && !(view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0)) {
            // a button without text by its id (a switch's with its state), an image by its id and picture (e.g. a
            // battery bar), a slider by its level
            String name = "#" + view.getResources().getResourceEntryName(view.getId());
            Drawable image = view instanceof ImageView ? ((ImageView) view).getDrawable() : null;
            int picture = image == null ? 0 : shadowOf(image).getCreatedFromResId();
            name += picture > 0 ? ":" + view.getResources().getResourceEntryName(picture) : "";
            boolean level = view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate();
            name += level ? ":" + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax() : "";
            if (view.isClickable() || picture > 0 || level || view instanceof CompoundButton) {
                text.append(view.isClickable() ? "[" + name + "]" : "<" + name + ">").append(checked(view)).append(" | ");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** A switch's or check box's state, "(on)" or "(off)"; nothing for other views. */
    private static String checked(View view) {
        return view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "(on)" : "(off)") : "";
    }

    /** A press done: a clickable, enabled view (or a notification) tapped, or a permission request answered. */
    private boolean press(String press) throws Exception {
        Activity activity = current();
        if (press.equals("@back") && away != null) {
            // back from the other app to the app's screen
            away = null;
            show(stack.peek().restart().resume());
            return true;
        }
        if (press.equals("@back")) {
            // the back key, down and up, to the window in front: the last dialog opened, else the activity's
            List<Dialog> open = dialogs();
            View window = open.isEmpty() ? activity.getWindow().getDecorView() : open.get(0).getWindow().getDecorView();
            long now = SystemClock.uptimeMillis();
            window.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
            window.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
            return true;
        }
        if (press.startsWith("@allow:")) {
            // the switch of a permission on the app's details page in the phone's settings
            if (away == null || !Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(away.getAction())
                    || !Uri.fromParts("package", app.getPackageName(), null).equals(away.getData())) {
                return false;
            }
            String permission = press.substring("@allow:".length());
            decide(permission.contains(".") ? permission : "android.permission." + permission, true);
            return true;
        }
        if (press.equals("@restart")) {
            // the process ends: its activities and services gone, its singletons anew; files, preferences,
            // database, notifications and the headset stay; then the app starts from its icon
            while (!stack.isEmpty()) {
                ActivityController<? extends Activity> ended = stack.pop();
                if (!ended.get().isDestroyed()) {
                    if (ended.get() == activity && away == null) {
                        stop(ended);
                    }
                    ended.destroy();
                }
            }
            for (ServiceController<? extends Service> service : services.values()) {
                service.destroy();
            }
            services.clear();
            bindings.clear();
            started.clear();
            jobs.clear();
            away = null;
            // the receivers it registered go with it (the manifest's stay), and the new process makes its
            // application anew
            Set<String> declared = new HashSet<>();
            for (ActivityInfo receiver : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS).receivers) {
                declared.add(receiver.name);
            }
            for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
                if (!declared.contains(registered.broadcastReceiver.getClass().getName())) {
                    app.unregisterReceiver(registered.broadcastReceiver);
                }
            }
            newProcess();
            app.onCreate();
            launch(false);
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
        if (press.equals("@off:restart") && earbuds != null) {
            // the earbuds switched off while they restart (after a firmware commit, say): their A2DP link stays down
            earbuds.offAtRestart();
            return true;
        }
        if (press.startsWith("@battery:")) {
            // the headset reports new battery levels: "@battery:<right>,<left>" for the earbuds, "@battery:<level>" for gaia
            String[] levels = press.substring(9).split(",");
            if (gaia != null) {
                gaia.setBattery(Integer.parseInt(levels[0]));
            } else {
                earbuds.setBattery(Integer.parseInt(levels[0]), Integer.parseInt(levels[1]));
            }
            return true;
        }
        if (press.startsWith("@at:")) {
            // the phone at a place: a GPS fix there, and the geocoding service knows the place by its name
            String[] at = press.split("[:,]", 4);
            Address place = new Address(Locale.getDefault());
            place.setLatitude(Double.parseDouble(at[1]));
            place.setLongitude(Double.parseDouble(at[2]));
            place.setAddressLine(0, at[3]);
            ShadowGeocoderService.addPlace(place);
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(place.getLatitude());
            fix.setLongitude(place.getLongitude());
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
            return true;
        }
        if (press.startsWith("@wait:")) {
            pass(Long.parseLong(press.substring("@wait:".length())));
            return true;
        }
        if (press.equals("@offline") || press.equals("@online")) {
            // airplane mode: the phone's networks go (the active one lost), or its mobile data comes back
            boolean online = press.equals("@online");
            ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
            if (!online) {
                shadowOf(connectivity).setDefaultNetworkActive(false);
            }
            shadowOf(connectivity).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_MOBILE_MMS, true, true) : null);
            shadowOf(connectivity).setDefaultNetworkActive(online);
            return true;
        }
        if (press.equals("@grant") || press.equals("@deny")) {
            ShadowActivity.PermissionsRequest request = pending(activity);
            if (request == null) {
                return false;
            }
            answer(activity, request, press.equals("@grant"));
            return true;
        }
        // the top window alone takes touches: the last dialog opened, else the screen; none while another app is in front
        List<Dialog> open = dialogs();
        View root = away != null ? null : (open.isEmpty() ? activity.getWindow() : open.get(0).getWindow()).getDecorView();
        int typed = press.indexOf('=');
        if (typed > 0 && !press.startsWith("@")) {
            // the keyboard: the field named by its #id or hint, tapped, takes the text in place of what it held
            EditText field = root == null ? null : field(root, press.substring(0, typed));
            if (field != null) {
                touch(root, field, new String[] {"0.5"});
                InputConnection input = field.onCreateInputConnection(new EditorInfo());
                input.setSelection(0, field.length());
                input.commitText(press.substring(typed + 1), 1);
            }
            return field != null;
        }
        // a finger where the press says, "<label>@<x>[,<y>]" (fractions across and down), dragged on to each ">x[,y]"
        boolean placed = press.matches(".+@[0-9.]+(,[0-9.]+)?(>[0-9.]+(,[0-9.]+)?)*");
        View target = root == null ? null : scrolledTo(root, placed ? press.substring(0, press.lastIndexOf('@')) : press);
        if (target != null) {
            touch(root, target, placed ? press.substring(press.lastIndexOf('@') + 1).split(">") : new String[] {"0.5"});
            return true;
        }
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        for (StatusBarNotification posted : notifications.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            // named by its title, or without one by the first line of its text, as the phone shows it
            CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
            String heading = title != null ? title.toString() : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).split("\n")[0];
            if (press.equalsIgnoreCase(heading) && notification.contentIntent != null) {
                notification.contentIntent.send();
                if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0 && !foreground(posted.getId())) {
                    notifications.cancel(posted.getTag(), posted.getId());
                }
                return true;
            }
        }
        return false;
    }

    /** The activity's permission request still waiting for its answer, or null. */
    private ShadowActivity.PermissionsRequest pending(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        return request == null || answered.contains(request) ? null : request;
    }

    /** The permission dialog's answer to the request; a permission refused twice stays refused, as the phone shows it no dialog. */
    private void answer(Activity activity, ShadowActivity.PermissionsRequest request, boolean grant) {
        answered.add(request);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            boolean granted = grant && refusals.getOrDefault(request.requestedPermissions[i], 0) < 2;
            decide(request.requestedPermissions[i], granted);
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * A permission granted (its refusals forgotten) or refused once more, as Android 11 and later keep it:
     * refused once, the app is to show why it asks; refused twice, no more, and the phone asks no more.
     */
    private void decide(String permission, boolean granted) {
        if (granted) {
            shadowOf(app).grantPermissions(permission);
            refusals.remove(permission);
        } else {
            refusals.merge(permission, 1, Integer::sum);
        }
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, refusals.getOrDefault(permission, 0) == 1);
    }

    /** Whether a notification is a running service's in the foreground, which a tap leaves shown. */
    private boolean foreground(int id) {
        for (ServiceController<? extends Service> service : services.values()) {
            ShadowService shown = shadowOf(service.get());
            if (shown.getLastForegroundNotification() != null && !shown.isForegroundStopped() && shown.getLastForegroundNotificationId() == id) {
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

    /**
     * A finger on a view, through its window: down at the first point (fractions across and down, the
     * middle down when only across is given), moved in steps to each next one, and up at the last.
     */
    private static void touch(View root, View view, String[] points) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        List<float[]> path = new ArrayList<>();
        for (String point : points) {
            String[] fraction = (point + ",0.5").split(",");
            float[] to = {at[0] + Math.min(Float.parseFloat(fraction[0]) * view.getWidth(), view.getWidth() - 1),
                    at[1] + Math.min(Float.parseFloat(fraction[1]) * view.getHeight(), view.getHeight() - 1)};
            float[] from = path.isEmpty() ? to : path.get(path.size() - 1);
            for (int step = path.isEmpty() ? 10 : 1; step <= 10; step++) {
                path.add(new float[] {from[0] + (to[0] - from[0]) * step / 10, from[1] + (to[1] - from[1]) * step / 10});
            }
        }
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= path.size(); i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == path.size() ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float[] xy = path.get(Math.min(i, path.size() - 1));
            MotionEvent touch = MotionEvent.obtain(down, down + 10L * i, action, xy[0], xy[1], 0);
            touch.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            root.dispatchTouchEvent(touch);
            touch.recycle();
        }
    }

    /** The view whose text (or #id name) is the press, if it listens to touches and is enabled, or it or a view around it is clickable and enabled. */
    private static View labelled(View view, String press) {
        if (!view.isShown()) {
            return null;
        }
        if (idNamed(view, press) || view instanceof TextView && ((TextView) view).getText().toString().trim().equalsIgnoreCase(press)) {
            if (shadowOf(view).getOnTouchListener() != null && view.isEnabled()) {
                return view;
            }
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

    /** Whether the view is the app's one of that #id name. */
    private static boolean idNamed(View view, String name) {
        return view.getId() != View.NO_ID && view.getId() >>> 24 == 0x7f
                && name.equals("#" + view.getResources().getResourceEntryName(view.getId()));
    }

    /** The enabled text field shown whose #id name or hint is the name. */
    private static EditText field(View view, String name) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof EditText && view.isEnabled() && (idNamed(view, name)
                || name.equalsIgnoreCase(String.valueOf(((EditText) view).getHint())))) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i), name);
            if (found != null) {
                return found;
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
