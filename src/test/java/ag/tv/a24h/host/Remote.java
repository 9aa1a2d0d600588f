package ag.tv.a24h.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The TV's remote, inside a Robolectric sandbox: starts an activity (the manifest's launcher, as Android does,
 * or a given intent), sends keys (UP, DOWN, LEFT, RIGHT, OK, BACK, MENU, SEARCH, 0-9, "text WORDS", "wait MS",
 * "shot FILE") and reads the screen (the current activity, the focused view, the texts shown). Activities
 * that the app starts are created in turn; a finished one hands its result back to the one below.
 * Used by the start command's host (RemoteHost) and by the job tests.
 */
public class Remote {
    /** The screen of an Android TV: 1920x1080 pixels, 960x540 dp. */
    public static final String TV = "w960dp-h540dp-land-television-xhdpi";

    private final Deque<Screen> stack = new ArrayDeque<>();

    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    /** The TV's ANDROID_ID (a device has one; Robolectric leaves it unset). */
    public static final String ANDROID_ID = "a24f0c0ffee7e1e5";

    /**
     * Readies the device as Android TV has it when an app starts (its ANDROID_ID TvApplication sets): no touch mode, and the content providers of
     * the manifest created and attached (Robolectric doesn't create them; Android does, before any activity).
     */
    public Remote() {
        Application app = RuntimeEnvironment.getApplication();
        // a TV is driven by its remote: no touch mode, so that focus goes to buttons as on the device
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(false);
        try {
            ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo provider : providers == null ? new ProviderInfo[0] : providers) {
                @SuppressWarnings("unchecked")
                Class<? extends ContentProvider> cls = (Class<? extends ContentProvider>) Class.forName(provider.name);
                Robolectric.buildContentProvider(cls).create(provider);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the manifest's launcher activity, as the TV's launcher does, and waits for it to settle. */
    public Remote launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        return open(launch.setClassName(app, found.get(0).activityInfo.name));
    }

    /** Starts the activity of an explicit intent and waits for it to settle. */
    public Remote open(Intent intent) throws Exception {
        start(intent, -1);
        settle(1500);
        return this;
    }

    /** One remote step: a key name, "text WORDS", "wait MS" or "shot FILE"; then the screen settles. */
    public Remote press(String... lines) throws Exception {
        for (String line : lines) {
            step(line.trim());
            settle(300);
        }
        return this;
    }

    /** Settles until the text shows on screen or the time is up; true if it shows. */
    public boolean waitFor(String text, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (String.join("|", texts()).contains(text)) return true;
            settle(100);
        }
        return String.join("|", texts()).contains(text);
    }

    void step(String line) throws Exception {
        String[] parts = line.split(" ", 2);
        switch (parts[0]) {
            case "wait":
                settle(Long.parseLong(parts[1].trim()));
                return;
            case "shot":
                shot(parts[1].trim());
                return;
            case "text":
                type(parts.length > 1 ? parts[1] : "");
                return;
            default:
                key(keyCode(parts[0]));
        }
    }

    private static int keyCode(String key) {
        switch (key) {
            case "UP": return KeyEvent.KEYCODE_DPAD_UP;
            case "DOWN": return KeyEvent.KEYCODE_DPAD_DOWN;
            case "LEFT": return KeyEvent.KEYCODE_DPAD_LEFT;
            case "RIGHT": return KeyEvent.KEYCODE_DPAD_RIGHT;
            case "OK": return KeyEvent.KEYCODE_DPAD_CENTER;
            case "BACK": return KeyEvent.KEYCODE_BACK;
            case "MENU": return KeyEvent.KEYCODE_MENU;
            case "SEARCH": return KeyEvent.KEYCODE_SEARCH;
            default:
                if (key.length() == 1 && Character.isDigit(key.charAt(0))) return KeyEvent.KEYCODE_0 + (key.charAt(0) - '0');
                throw new IllegalArgumentException("unknown key: " + key);
        }
    }

    private void key(int code) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean toDialog = dialog != null && dialog.isShowing();
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, code, 0);
            syncFocus();
            boolean handled = toDialog ? dialog.dispatchKeyEvent(event) : current().dispatchKeyEvent(event);
            if (!handled && action == KeyEvent.ACTION_DOWN) {
                navigate((toDialog ? dialog.getWindow() : current().getWindow()).getDecorView(), code);
            }
            idle();
        }
    }

    /** A D-pad key that no view took moves the focus, as Android's ViewRootImpl does (performFocusNavigation). */
    private static void navigate(View root, int code) {
        int direction;
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP: direction = View.FOCUS_UP; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: direction = View.FOCUS_DOWN; break;
            case KeyEvent.KEYCODE_DPAD_LEFT: direction = View.FOCUS_LEFT; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: direction = View.FOCUS_RIGHT; break;
            default: return;
        }
        View focused = root.findFocus();
        if (focused == null) {
            root.restoreDefaultFocus();
            return;
        }
        View next = focused.focusSearch(direction);
        if (next == null || next == focused || !next.requestFocus(direction)) {
            root.dispatchUnhandledMove(focused, direction);
        }
    }

    private void type(String words) throws Exception {
        View focused = current().getWindow().getDecorView().findFocus();
        if (focused instanceof EditText) {
            ((EditText) focused).append(words);
            return;
        }
        for (char c : words.toUpperCase().toCharArray()) {
            settle(30); // a person's keys come apart: the search screen lets a key within 10 ms of the one before go
            if (Character.isDigit(c)) key(KeyEvent.KEYCODE_0 + (c - '0'));
            else if (c >= 'A' && c <= 'Z') key(KeyEvent.KEYCODE_A + (c - 'A'));
            else if (c == ' ') key(KeyEvent.KEYCODE_SPACE);
        }
    }

    public Activity current() {
        return stack.peek().controller.get();
    }

    private void start(Intent intent, int requestCode) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        stack.push(new Screen(Robolectric.buildActivity(cls, intent).setup(), requestCode));
    }

    /**
     * Runs the main looper for ms milliseconds of real time, so that answers from the network arrive; the looper's
     * clock goes on with real time, so that delayed posts run when they are due, as on a device.
     */
    public void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            idle();
            follow();
            syncFocus();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        idle();
        follow();
        syncFocus();
    }

    /** Robolectric's Activity.getCurrentFocus() answers a field it never sets: keep it the window's focused view, as Android answers. */
    private void syncFocus() {
        if (stack.isEmpty()) return;
        Activity activity = current();
        shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
    }

    private long clock = System.currentTimeMillis();

    /**
     * Runs the tasks that are due; before each one the looper's clock is brought up to real time, so that a task posts
     * its delayed work from the time it runs at (as on a device), not from when an earlier task of the batch began.
     */
    private void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (true) {
            long now = System.currentTimeMillis();
            if (now > clock) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(now - clock));
                clock = now;
            }
            if (looper.isIdle()) return;
            looper.runOneTask();
        }
    }

    /** Creates the activities the app started and closes the finished ones, handing their results back. */
    private void follow() throws Exception {
        boolean changed = true;
        while (changed) {
            changed = false;
            ShadowActivity.IntentForResult next = shadowOf(current()).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null) {
                if (!toSingleTask(next.intent)) start(next.intent, next.requestCode);
                changed = true;
            }
            for (Screen screen : new ArrayList<>(stack)) {
                if (!screen.controller.get().isFinishing() || stack.size() == 1) continue;
                boolean top = screen == stack.peek();
                stack.remove(screen);
                ShadowActivity finished = shadowOf(screen.controller.get());
                screen.controller.pause().stop().destroy();
                if (top) {
                    if (screen.requestCode >= 0) {
                        shadowOf(current()).receiveResult(screen.controller.getIntent(), finished.getResultCode(), finished.getResultIntent());
                    }
                    stack.peek().controller.restart().resume();
                }
                changed = true;
            }
            idle();
        }
    }

    /** A single-task activity that runs takes the intent (onNewIntent), the screens above it closed, as Android does; false if none runs. */
    private boolean toSingleTask(Intent intent) throws PackageManager.NameNotFoundException {
        if (RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode != ActivityInfo.LAUNCH_SINGLE_TASK)
            return false;
        for (Screen screen : stack) {
            Activity running = screen.controller.get();
            if (running.isFinishing() || !running.getClass().getName().equals(intent.getComponent().getClassName())) continue;
            for (Screen above : stack) {
                if (above == screen) break;
                above.controller.get().finish();
            }
            screen.controller.newIntent(intent);
            return true;
        }
        return false;
    }

    /** The texts on screen: the current activity's visible text views, then a showing dialog's. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(current().getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /** The focused view of the current activity: its class, id name and text. */
    public String focused() {
        return describe(current().getWindow().getDecorView().findFocus());
    }

    public void print() {
        System.out.println("activity: " + current().getClass().getName());
        System.out.println("focused: " + focused());
        System.out.println("texts: " + String.join(" | ", texts()));
        System.out.flush();
    }

    private static String describe(View view) {
        if (view == null) return "none";
        String name = view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) {
            try {
                name += " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException ignored) {
                // an id made in code has no name
            }
        }
        if (view instanceof TextView) name += " \"" + ((TextView) view).getText() + "\"";
        return name;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) texts.add(text.replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    private void shot(String file) throws Exception {
        View root = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("shot: " + file);
    }
}
