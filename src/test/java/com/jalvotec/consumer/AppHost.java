package com.jalvotec.consumer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.jalvotec.android.sdk.config.ScioDevicePreferences;
import com.jalvotec.android.sdk.model.ScioInternalReading;
import com.jalvotec.android.sdk.sim.SimulatedSpectrometer;
import com.jalvotec.common.model.UserModel;
import com.jalvotec.common.utils.ServerPrefs;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.serverapi.ServerAPI;
import com.jalvotec.consumer.utils.Prefs;
import com.jalvotec.server.CloudStandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The host's part that Robolectric leaves undone, for the start and the tests: the stand-in server
 * on 127.0.0.1, the granted permissions, the manifest's content providers, the simulated device
 * announced to the LE scanner, and the activities that the app starts, followed as the system
 * would (results delivered, finished ones destroyed).
 */
public class AppHost {

    private static CloudStandInServer server;

    /** Activities in the task, the top last. */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents for screens outside the app (browser, chooser, camera...), in the order started. */
    public final List<Intent> external = new ArrayList<>();
    /** Whether the host announces the simulated device to LE scans. */
    public boolean announceDevice = true;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object[]> forResult = new ArrayList<>();
    private String lastPrinted;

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
        ServerPrefs.setServerUrl(app, server().getBaseUrl());
        // Background tasks run when they are started, so each step of a test is deterministic.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        grantPermissions();
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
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
     * Arranges a user who signed in earlier (a new account on the server, its token and id
     * stored), and, with a device, the simulated device paired and calibrated as onboarding
     * leaves it.
     */
    public CloudStandInServer.User signIn(String email, boolean withDevice) {
        CloudStandInServer.User user = server().addUser(email, "secret123");
        Prefs prefs = new Prefs(app);
        prefs.setToken(server().issueToken(email));
        prefs.setUserId(user.getId());
        prefs.setUserEmail(email);
        prefs.setUserModel((UserModel) new ServerAPI(ConsumerModelParser.getInstance()).userMe(app).getModel());
        if (withDevice) {
            SimulatedSpectrometer device = SimulatedSpectrometer.get();
            prefs.setBTDevice(device.getName(), device.getAddress());
            prefs.setSCiOId(device.getDeviceId());
            prefs.setDeviceBleId(device.getBleId());
            prefs.setDeviceI2STag(device.getImage2SpecTag());
            SimulatedSpectrometer.Measurement white = device.measure(true, true);
            new ScioDevicePreferences(app).storeCalibrationData(new ScioInternalReading(
                    white.sample, white.dark, white.gradient, System.currentTimeMillis()));
            prefs.setCalibrationVerified(true);
        }
        return user;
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

    /** Runs the app, half a second at a time, until the top screen is of this class or the time is up. */
    public <T extends Activity> T until(Class<T> activity, long maxMillis) {
        for (long waited = 0; !activity.isInstance(top()) && waited < maxMillis; waited += 500) {
            settle(500);
        }
        if (!activity.isInstance(top())) {
            throw new AssertionError("expected " + activity.getSimpleName() + ", the top screen is " + top());
        }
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
            announce();
            follow();
            ShadowLooper.idleMainLooper(Math.min(step, Math.max(millis - done, 0)), TimeUnit.MILLISECONDS);
            follow();
            done += step;
        } while (done < millis);
        ShadowLooper.idleMainLooper();
        follow();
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

    /**
     * Taps the shown view of the top screen (or of a popup over it) whose text is the given one, as a
     * finger would: its row in a list (scrolled to when it is further down), or the nearest view
     * that takes clicks.
     */
    public void clickText(String text) {
        if (tap(text)) {
            return;
        }
        for (View root : windows()) {
            for (android.widget.AbsListView list : lists(root, new ArrayList<android.widget.AbsListView>())) {
                for (int position = 0; position < list.getCount(); position++) {
                    list.setSelection(position);
                    settle(20);
                    if (tap(text)) {
                        return;
                    }
                }
            }
        }
        throw new AssertionError("nothing to tap with text \"" + text + "\" in " + top());
    }

    private boolean tap(String text) {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = findText(roots.get(i), text);
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) {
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

    private static List<android.widget.AbsListView> lists(View view, List<android.widget.AbsListView> found) {
        if (view.isShown() && view instanceof android.widget.AbsListView) {
            found.add((android.widget.AbsListView) view);
        }
        if (view.isShown() && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lists(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /** Opens the navigation drawer with the title bar's button. */
    public void openDrawer() {
        click(R.id.btnHamburger);
        frames(30);
    }

    /**
     * Runs the scrolling step of as many drawn frames (16 ms apart) in every window: drawers,
     * pickers and lists move on only while frames are drawn, which Robolectric doesn't do.
     */
    public void frames(int count) {
        for (int i = 0; i < count; i++) {
            for (View root : windows()) {
                computeScroll(root);
            }
            settle(16);
        }
    }

    /**
     * Turns a number picker of the top window by this many values (up for positive steps, down for
     * negative ones), as the keyboard's arrow keys do.
     */
    public void spin(int pickerId, int steps) {
        List<View> roots = windows();
        View picker = roots.get(roots.size() - 1).findViewById(pickerId);
        int key = steps > 0 ? android.view.KeyEvent.KEYCODE_DPAD_DOWN : android.view.KeyEvent.KEYCODE_DPAD_UP;
        for (int i = 0; i < Math.abs(steps); i++) {
            picker.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, key));
            picker.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, key));
            frames(20);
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

    private static View findText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText() != null
                && text.equals(((TextView) view).getText().toString().trim())) {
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
    }

    private void follow() {
        for (int guard = 0; guard < 50; guard++) {
            boolean changed = false;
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

    private void start(Intent intent, int requestCode) {
        Class<? extends Activity> cls = appActivity(intent);
        if (cls == null) {
            external.add(intent);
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
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.add(controller);
        // Only the first screen of the task is its root (back there asks to be pressed twice).
        shadowOf(controller.get()).setIsTaskRoot(stack.size() == 1);
        if (requestCode >= 0 && caller != null) {
            forResult.add(new Object[]{controller.get(), caller, intent});
        }
        controller.setup();
    }

    private void finish(int index) {
        ActivityController<? extends Activity> controller = stack.remove(index);
        Activity finished = controller.get();
        boolean wasTop = index == stack.size();
        if (wasTop) {
            controller.pause();
        }
        for (Object[] entry : new ArrayList<>(forResult)) {
            if (entry[0] == finished) {
                forResult.remove(entry);
                Activity caller = (Activity) entry[1];
                ShadowActivity shadow = shadowOf(finished);
                shadowOf(caller).receiveResult((Intent) entry[2], shadow.getResultCode(), shadow.getResultIntent());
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
