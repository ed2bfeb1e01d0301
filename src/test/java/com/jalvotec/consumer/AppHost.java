package com.jalvotec.consumer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.util.TypedValue;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.jalvotec.android.sdk.config.ScioDevicePreferences;
import com.jalvotec.android.sdk.model.ScioInternalReading;
import com.jalvotec.android.sdk.sim.SimulatedSpectrometer;
import com.jalvotec.common.model.ScioVersionModel;
import com.jalvotec.common.model.UserModel;
import com.jalvotec.common.utils.ServerPrefs;
import com.jalvotec.consumer.activities.AppletInfoActivity;
import com.jalvotec.consumer.activities.HomeActivity;
import com.jalvotec.consumer.activities.SplashScreenActivity;
import com.jalvotec.consumer.config.Global;
import com.jalvotec.consumer.db.StorageManager;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.serverapi.IncrementalFetchManager;
import com.jalvotec.consumer.serverapi.ServerAPI;
import com.jalvotec.consumer.utils.Prefs;
import com.jalvotec.server.CloudStandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The host's part that Robolectric leaves undone, for the start and the tests: the stand-in server
 * on 127.0.0.1, the granted permissions, the manifest's content providers, the simulated device
 * announced to the LE scanner, and the activities and services that the app starts, followed as
 * the system would (results delivered, finished ones destroyed).
 */
public class AppHost {

    private static CloudStandInServer server;

    /** Activities in the task, the top last. */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents for screens outside the app (browser, chooser, camera...), in the order started. */
    public final List<Intent> external = new ArrayList<>();
    /** The app's requests to stop a service (running or not), in the order made. */
    public final List<Intent> stoppedServices = new ArrayList<>();
    /** Whether the host announces the simulated device to LE scans. */
    public boolean announceDevice = true;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object[]> forResult = new ArrayList<>();
    private final Map<Intent, Activity> externalCallers = new java.util.IdentityHashMap<>();
    private final java.util.Map<String, ServiceController<? extends Service>> services = new java.util.HashMap<>();
    private int serviceStarts;
    private String lastPrinted;
    private final Map<View, Boolean> surfaced = new WeakHashMap<>();
    private Bitmap frame;

    public static synchronized CloudStandInServer server() {
        if (server == null) {
            server = new CloudStandInServer();
            try {
                server.start(0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return server;
    }

    public AppHost() {
        // The app keeps its database helper and its cache once per process; each test is a new
        // process with a new Application and empty files.
        ReflectionHelpers.setStaticField(StorageManager.class, "instance", null);
        ReflectionHelpers.setStaticField(StorageManager.class, "databaseHelper", null);
        ReflectionHelpers.setStaticField(Repository.class, "instance", null);
        ReflectionHelpers.setStaticField(IncrementalFetchManager.class, "incrementalFetchManager", null);
        // Screens of earlier tests are never destroyed: the device forgets their connections, so
        // its button reaches this test's screens only.
        ((List<?>) ReflectionHelpers.getField(SimulatedSpectrometer.get(), "links")).clear();
        ServerPrefs.setServerUrl(app, server().getBaseUrl());
        // Background tasks run when they are started, so each step of a test is deterministic.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        grantPermissions();
        // WorkManager and the start-up initializer are kept once per process as well.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        registerClips();
        // The external storage stays where the app's process found it (Global.BASE_DIR), as on a phone.
        ShadowEnvironment.setExternalStorageDirectory(Global.BASE_DIR.getParentFile().toPath());
    }

    private void grantPermissions() {
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            shadowOf(app).grantPermissions(info.requestedPermissions);
            shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Arranges a user who signed in earlier (a new account on the server, its token, id and the
     * rollout flags stored), and, with a device, the simulated device paired and calibrated as onboarding
     * leaves it.
     */
    public CloudStandInServer.User signIn(String email, boolean withDevice) {
        CloudStandInServer.User user = server().addUser(email, "secret123");
        Prefs prefs = new Prefs(app);
        prefs.setToken(server().issueToken(email));
        prefs.setUserId(user.getId());
        prefs.setUserEmail(email);
        ServerAPI api = new ServerAPI(ConsumerModelParser.getInstance());
        prefs.setUserModel((UserModel) api.userMe(app).getModel());
        // The rollout flags as the last start stored them.
        Repository.getInstance().set(app, Repository.ROLLOUT_FLAGS_OBJECT_KEY, api.getRolloutConfig(app).getModel());
        if (withDevice) {
            SimulatedSpectrometer device = SimulatedSpectrometer.get();
            prefs.setBTDevice(device.getName(), device.getAddress());
            prefs.setSCiOId(device.getDeviceId());
            prefs.setDeviceBleId(device.getBleId());
            prefs.setDeviceI2STag(device.getImage2SpecTag());
            prefs.setDeviceFirmwareVersion(device.getFirmwareVersion());
            prefs.setScioVersion(((ScioVersionModel) new ServerAPI(ConsumerModelParser.getInstance())
                    .getScioVersion(app, device.getDeviceId()).getModel()).getScioVersion());
            SimulatedSpectrometer.Measurement white = device.measure(true, true);
            new ScioDevicePreferences(app).storeCalibrationData(new ScioInternalReading(
                    white.sample, white.dark, white.gradient, System.currentTimeMillis()));
            prefs.setCalibrationVerified(true);
        }
        return user;
    }

    /** A signed-in user with the device, on home after the app's start. */
    public HomeActivity home(String email) {
        signIn(email, true);
        launch(SplashScreenActivity.class, null);
        HomeActivity home = waitFor(HomeActivity.class, 30000);
        settle(500);
        return home;
    }

    /** Taps the applet on the home list and, the first time, "got it" on its info. */
    public void openApplet(String title) {
        ListView list = (ListView) top().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((FeedModel) list.getAdapter().getItem(i)).getTitle(app))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        settle(0);
        if (top() instanceof AppletInfoActivity) {
            click(R.id.gotIt);
        }
    }

    /** Launches an activity as the launcher (or a notification) would, and follows it. */
    public <T extends Activity> T launch(Class<T> activity, Intent intent) {
        if (intent == null) {
            intent = new Intent(app, activity);
        }
        intent.setClass(app, activity);
        start(intent, -1);
        settle(0);
        return activity.cast(top());
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the app for the given time of its clock, following what it starts and finishes. */
    public void settle(long millis) {
        long step = 100;
        long done = 0;
        do {
            ShadowLooper.idleMainLooper();
            awaitWorkers();
            announce();
            showSurfaces();
            follow();
            ShadowLooper.idleMainLooper(Math.min(step, Math.max(millis - done, 0)), TimeUnit.MILLISECONDS);
            draw();
            follow();
            done += step;
        } while (done < millis);
        ShadowLooper.idleMainLooper();
        follow();
    }

    /**
     * Lets the threads that the app started itself (its "Thread-n" workers) run before its clock
     * moves on, as they would in the few real milliseconds of a device: up to 2 s while one runs.
     */
    private static void awaitWorkers() {
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end && workerRunning()) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static boolean workerRunning() {
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null) {
            root = root.getParent();
        }
        Thread[] threads = new Thread[root.activeCount() + 16];
        for (int i = root.enumerate(threads) - 1; i >= 0; i--) {
            if (threads[i].getName().startsWith("Thread-") && threads[i].getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the app, up to the given time of its clock, until the top screen is of this class,
     * giving the app's own threads (server calls) real time too.
     */
    public <T extends Activity> T waitFor(Class<T> screen, long millis) {
        for (long done = 0; done <= millis && !screen.isInstance(top()); done += 100) {
            settle(100);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        if (!screen.isInstance(top())) {
            throw new AssertionError("waited for " + screen.getSimpleName() + ", top is " + top() + ": " + screenText());
        }
        return screen.cast(top());
    }

    /**
     * Draws the top screen when it asks to be drawn, as the next frame would; what runs while
     * drawing (the drawer's slide, scrollers) then goes on.
     */
    private void draw() {
        Activity top = top();
        View decor = top == null || top.getWindow() == null ? null : top.getWindow().peekDecorView();
        if (decor == null || !decor.isDirty() || decor.getWidth() == 0 || decor.getHeight() == 0) {
            return;
        }
        if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight()) {
            frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        }
        decor.draw(new Canvas(frame));
    }

    /** Clicks a view of the top screen and lets the app react. */
    public void click(int id) {
        View view = top().findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + app.getResources().getResourceEntryName(id) + " in " + top());
        }
        view.performClick();
        settle(0);
    }

    /** Types text into a field of the top screen. */
    public void type(int id, String text) {
        ((TextView) top().findViewById(id)).setText(text);
    }

    /** Clicks the link (the tappable span) of a text view of the top screen. */
    public void clickLink(int id) {
        TextView view = top().findViewById(id);
        android.text.Spanned text = (android.text.Spanned) view.getText();
        text.getSpans(0, text.length(), android.text.style.ClickableSpan.class)[0].onClick(view);
        settle(0);
    }

    /**
     * Clicks the shown view (or its clickable parent) with this text, in the top-most window that
     * has one; a row of a list is tapped as a list item, and a list is scrolled to find the text.
     */
    public void clickText(String text) {
        if (tap(text)) {
            return;
        }
        scrollToText(text);
        if (!tap(text)) {
            throw new AssertionError("no \"" + text + "\" in " + screenText());
        }
    }

    private boolean tap(String text) {
        List<View> roots = windows();
        java.util.Collections.reverse(roots);
        for (View root : roots) {
            for (View v = findText(root, text); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.isClickable()) {
                    v.performClick();
                    settle(0);
                    return true;
                }
                if (v.getParent() instanceof android.widget.AdapterView) {
                    android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                    int position = list.getPositionForView(v);
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                    settle(0);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Turns a number picker of the top window by this many values (up for positive steps, down for
     * negative ones), as the keyboard's arrow keys do. The picker turns as its window's frames are
     * drawn, which for a dialog this host doesn't do: their scrolling step is run here.
     */
    public void spin(int pickerId, int steps) {
        List<View> roots = windows();
        View root = roots.get(roots.size() - 1);
        View picker = root.findViewById(pickerId);
        int key = steps > 0 ? android.view.KeyEvent.KEYCODE_DPAD_DOWN : android.view.KeyEvent.KEYCODE_DPAD_UP;
        for (int i = 0; i < Math.abs(steps); i++) {
            picker.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, key));
            picker.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, key));
            for (int frame = 0; frame < 20; frame++) {
                computeScroll(root);
                settle(16);
            }
        }
    }

    private static void computeScroll(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                computeScroll(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Scrolls the shown lists, as a user would, until a view with this text is shown. */
    public void scrollToText(String text) {
        List<View> roots = windows();
        java.util.Collections.reverse(roots);
        for (View root : roots) {
            List<android.widget.AbsListView> lists = new ArrayList<>();
            findLists(root, lists);
            for (android.widget.AbsListView list : lists) {
                for (int i = 0; i < list.getCount() && findText(root, text) == null; i++) {
                    list.setSelection(i);
                    settle(0);
                }
                if (findText(root, text) != null) {
                    return;
                }
            }
        }
    }

    private static void findLists(View view, List<android.widget.AbsListView> lists) {
        if (view instanceof android.widget.AbsListView && view.isShown()) {
            lists.add((android.widget.AbsListView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findLists(((ViewGroup) view).getChildAt(i), lists);
            }
        }
    }

    private static View findText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the app until the given screen is on top (at most 10 s of its clock) and returns it. */
    public <T extends Activity> T waitFor(Class<T> activity) {
        for (int i = 0; i < 20 && !activity.isInstance(top()); i++) {
            settle(500);
        }
        if (!activity.isInstance(top())) {
            throw new AssertionError("expected " + activity.getSimpleName() + ", on " + top() + ": " + screenText());
        }
        return activity.cast(top());
    }

    /**
     * Ends the app's process as the system would (its screens and its memory cache go) and
     * starts it again from the launcher.
     */
    public void restartApp() {
        while (!stack.isEmpty()) {
            top().finish();
            settle(0);
        }
        ReflectionHelpers.setStaticField(Repository.class, "instance", null);
        launch(SplashScreenActivity.class, null);
    }

    /**
     * Answers an intent for a screen outside the app (gallery, camera...) that was started for a
     * result, as that app would when it finishes: the result goes to the screen that asked for it.
     */
    public void answer(Intent request, int resultCode, Intent data) {
        Activity caller = externalCallers.remove(request);
        if (caller == null) {
            throw new AssertionError("no screen waits for a result of " + request);
        }
        shadowOf(caller).receiveResult(request, resultCode, data);
        settle(0);
    }

    /** Presses back on the top screen. */
    public void back() {
        top().onBackPressed();
        settle(0);
    }

    private void announce() {
        if (!announceDevice) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(SimulatedSpectrometer.ADDRESS);
        shadowOf(device).setName(SimulatedSpectrometer.get().getName());
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -50, new byte[0]);
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, System.nanoTime()));
            }
        }
    }

    private void follow() {
        for (int guard = 0; guard < 50; guard++) {
            boolean changed = followServices();
            // The instrumentation records each start twice, with and without its request code, and
            // hands out the latest start first: the starts are taken all, then made in their order.
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            for (ShadowActivity.IntentForResult next; (next = ReflectionHelpers.callInstanceMethod(
                    Shadow.extract(ShadowInstrumentation.getInstrumentation()), "getNextStartedActivityForResult")) != null; ) {
                shadowOf(app).getNextStartedActivity();
                started.add(0, next);
            }
            for (ShadowActivity.IntentForResult next : started) {
                start(next.intent, next.requestCode);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    finish(i);
                    changed = true;
                    break;
                }
            }
            if (!changed) {
                return;
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Runs the app's started services as the system would: created on the first start, given
     * each start, destroyed when stopped (by a caller or by themselves).
     */
    @SuppressWarnings("unchecked")
    private boolean followServices() {
        boolean changed = false;
        for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) {
            stoppedServices.add(stopped);
            ServiceController<? extends Service> running = stopped.getComponent() == null ? null
                    : services.remove(stopped.getComponent().getClassName());
            if (running != null) {
                running.destroy();
                changed = true;
            }
        }
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent() == null || !app.getPackageName().equals(started.getComponent().getPackageName())) {
                continue;
            }
            String name = started.getComponent().getClassName();
            ServiceController<? extends Service> running = services.get(name);
            if (running == null) {
                running = Robolectric.buildService((Class<? extends Service>) ReflectionHelpers.loadClass(
                        AppHost.class.getClassLoader(), name), started).create();
                services.put(name, running);
            }
            running.withIntent(started).startCommand(0, ++serviceStarts);
            changed = true;
        }
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                services.remove(name).destroy();
                changed = true;
            }
        }
        return changed;
    }

    private void start(Intent intent, int requestCode) {
        Class<? extends Activity> cls = appActivity(intent);
        if (cls == null) {
            external.add(intent);
            if (requestCode >= 0 && top() != null) {
                externalCallers.put(intent, top());
            }
            return;
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                destroy(stack.remove(stack.size() - 1));
            }
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).get().getClass() == cls) {
                    while (stack.size() > i) {
                        destroy(stack.remove(stack.size() - 1));
                    }
                    break;
                }
            }
        }
        Activity caller = top();
        if (caller != null) {
            stack.get(stack.size() - 1).pause().saveInstanceState(new android.os.Bundle()).stop();
            // As the system does, a stopped screen's window is hidden until it comes back.
            caller.getWindow().getDecorView().setVisibility(View.INVISIBLE);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, parcelled(intent));
        // Only the bottom screen is the task's root (it alone asks for a second back to exit).
        shadowOf(controller.get()).setIsTaskRoot(stack.isEmpty());
        stack.add(controller);
        if (requestCode >= 0 && caller != null) {
            forResult.add(new Object[]{controller.get(), caller, intent});
        }
        controller.setup();
    }

    /**
     * The intent as the system hands it from one screen to another: written to a parcel and read
     * back, so the screens never share the objects of its extras.
     */
    private static Intent parcelled(Intent intent) {
        if (intent == null) {
            return null;
        }
        android.os.Parcel parcel = android.os.Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    private void finish(int index) {
        ActivityController<? extends Activity> controller = stack.remove(index);
        Activity finished = controller.get();
        if (index == 0 && !stack.isEmpty()) {
            shadowOf(stack.get(0).get()).setIsTaskRoot(true);
        }
        boolean wasTop = index == stack.size();
        if (wasTop) {
            controller.pause();
        }
        for (Object[] entry : new ArrayList<>(forResult)) {
            if (entry[0] == finished) {
                forResult.remove(entry);
                Activity caller = (Activity) entry[1];
                BackPressShadow shadow = Shadow.extract(finished);
                shadowOf(caller).receiveResult((Intent) entry[2], shadow.deliveredResultCode(), parcelled(shadow.deliveredResultIntent()));
            }
        }
        if (wasTop && !stack.isEmpty()) {
            stack.get(stack.size() - 1).restart().resume();
            top().getWindow().getDecorView().setVisibility(View.VISIBLE);
        }
        destroy(controller);
    }

    private void destroy(ActivityController<? extends Activity> controller) {
        try {
            controller.pause().stop().destroy();
        } catch (RuntimeException ignored) {
            controller.destroy();
        }
        closeWindows(controller.get());
    }

    /** As the system does, the popups of a destroyed screen go with it. */
    @SuppressWarnings("unchecked")
    private static void closeWindows(Activity activity) {
        Object global = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(
                AppHost.class.getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
        for (View view : new ArrayList<>((List<View>) ReflectionHelpers.getField(global, "mViews"))) {
            android.content.Context context = view.getContext();
            while (context != activity && context instanceof android.content.ContextWrapper) {
                context = ((android.content.ContextWrapper) context).getBaseContext();
            }
            if (context == activity) {
                ReflectionHelpers.callInstanceMethod(global, "removeView",
                        ReflectionHelpers.ClassParameter.from(View.class, view),
                        ReflectionHelpers.ClassParameter.from(boolean.class, true));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> appActivity(Intent intent) {
        if (intent.getComponent() == null) {
            return null;
        }
        try {
            app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            return null;
        }
    }

    /** The visible text of the top screen alone. */
    public String topText() {
        StringBuilder text = new StringBuilder();
        collect(top().getWindow().getDecorView(), text);
        return text.toString().trim();
    }

    /**
     * The media framework's part for the app's clips (res/raw): MediaPlayer and
     * MediaMetadataRetriever know a clip opened by its file descriptor by what its MP4 header
     * says (length and picture size), as they would read it from the file.
     */
    private void registerClips() {
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            ByteBuffer head = ByteBuffer.allocate(1 << 20);
            try {
                new FileInputStream(fd).getChannel().read(head, offset); // left open: the fd is the app's
            } catch (IOException e) {
                return fd + "@" + offset;
            }
            head.flip();
            try {
                return clip(head);
            } catch (RuntimeException notAnMp4) {
                return fd + "@" + offset;
            }
        });
        for (Field field : R.raw.class.getFields()) {
            TypedValue file = new TypedValue();
            try {
                app.getResources().getValue(field.getInt(null), file, true);
                if (!file.string.toString().endsWith(".mp4")) {
                    continue;
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = app.getResources().openRawResource(file.resourceId)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                }
                String clip = clip(ByteBuffer.wrap(bytes.toByteArray()));
                String[] info = clip.split(" ");
                DataSource source = DataSource.toDataSource(clip);
                ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(Integer.parseInt(info[1]), 0));
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, info[1]);
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, info[2]);
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, info[3]);
            } catch (IllegalAccessException | IOException e) {
                throw new RuntimeException("clip " + field.getName(), e);
            }
        }
    }

    /** "clip <duration ms> <width> <height>" from an MP4's header. */
    private static String clip(ByteBuffer mp4) {
        int[] info = new int[3];
        readMp4(mp4, info);
        return "clip " + info[0] + " " + info[1] + " " + info[2];
    }

    /** Reads the duration in ms (mvhd) and the picture's width and height (tkhd) of an MP4. */
    private static void readMp4(ByteBuffer box, int[] info) {
        while (box.remaining() >= 8) {
            int start = box.position();
            int size = box.getInt();
            String type = new String(new byte[]{box.get(), box.get(), box.get(), box.get()}, StandardCharsets.US_ASCII);
            int end = size < 8 ? box.limit() : Math.min(box.limit(), start + size);
            if (end <= box.position()) {
                break;
            }
            int version = box.get(box.position()) & 0xff;
            int times = version == 1 ? 16 : 8;
            if (type.equals("moov") || type.equals("trak")) {
                ByteBuffer inner = box.duplicate();
                inner.limit(end);
                readMp4(inner, info);
            } else if (type.equals("mvhd")) {
                int at = box.position() + 4 + times;
                long timescale = box.getInt(at) & 0xffffffffL;
                long duration = version == 1 ? box.getLong(at + 4) : box.getInt(at + 4) & 0xffffffffL;
                info[0] = (int) (duration * 1000 / Math.max(timescale, 1));
            } else if (type.equals("tkhd") && box.getInt(end - 8) != 0) {
                info[1] = box.getInt(end - 8) >>> 16;
                info[2] = box.getInt(end - 4) >>> 16;
            }
            box.position(end);
        }
    }

    /** The render thread's part: a TextureView gets its surface once it is shown on screen. */
    private void showSurfaces() {
        for (View root : windows()) {
            showSurfaces(root);
        }
    }

    private void showSurfaces(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextureView && !surfaced.containsKey(view)) {
            TextureView.SurfaceTextureListener listener = ((TextureView) view).getSurfaceTextureListener();
            if (listener != null) {
                surfaced.put(view, true);
                listener.onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                showSurfaces(group.getChildAt(i));
            }
        }
    }

    /** The first shown view of this class, searched from the topmost window down; null if none. */
    public static <T extends View> T find(Class<T> type) {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = find(roots.get(i), type);
            if (found != null) {
                return type.cast(found);
            }
        }
        return null;
    }

    private static View find(View view, Class<? extends View> type) {
        if (!view.isShown()) {
            return null;
        }
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The visible text of every window: the top screen and the popups over it. */
    public String screenText() {
        StringBuilder text = new StringBuilder();
        for (View root : windows()) {
            collect(root, text);
        }
        return text.toString().trim();
    }

    @SuppressWarnings("unchecked")
    public static List<View> windows() {
        Object global = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(
                AppHost.class.getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
        List<View> views = new ArrayList<>();
        for (View view : (List<View>) ReflectionHelpers.getField(global, "mViews")) {
            if (view.isShown()) {
                views.add(view);
            }
        }
        return views;
    }

    private static void collect(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.toString().trim().length() > 0) {
                text.append(t.toString().trim().replace('\n', ' ')).append(" | ");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }

    /** Prints the top screen's name and visible text when it changed since the last print. */
    public void print() {
        Activity top = top();
        String line = (top == null ? "(no screen)" : top.getClass().getSimpleName()) + ": " + screenText();
        if (!line.equals(lastPrinted)) {
            System.out.println(line);
            lastPrinted = line;
        }
    }
}
