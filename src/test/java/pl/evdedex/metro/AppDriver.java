package pl.evdedex.metro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import pl.evdedex.metro.persistence.PersistenceManager;
import pl.evdedex.metro.stubs.server.MetroServer;

/**
 * Drives the app the way its host does: starts the launcher activity of the manifest, follows the
 * activities the app starts and finishes, lets the main looper and the background work run, taps
 * and types like a user and tells what the screen shows. The start (Launch) and the job tests use it.
 */
public class AppDriver {
    private final Deque<ActivityController<? extends Activity>> _stack = new ArrayDeque<>();
    private final Map<WebView, String> _loaded = new WeakHashMap<>();
    /** The intents the app sent to other apps (a browser, say), oldest first. */
    public final List<Intent> outside = new ArrayList<>();

    /** Starts the stand-in server afresh (new state from its sample content) and points the app's settings at it. */
    public static String startServer() throws IOException {
        forgetDaos();
        // As in a new process, the application-level start work (integrators, restore purchases) is still to do.
        ReflectionHelpers.setStaticField(pl.evdedex.metro.collectionview.controller.CollectionViewController.class, "_hasInitialApplicationRunnableCompleted", false);
        ReflectionHelpers.setStaticField(pl.evdedex.metro.collectionview.controller.CollectionViewController.class, "_hasInitialApplicationRunnableBeenRequested", false);
        MetroServer.stop();
        String base = MetroServer.start();
        MetroServer.applySettings();
        return base;
    }

    /** Copies the sample content into a new folder "content" of the folder, to be changed and served (system property metro.sampleContent). */
    public static Path copySampleContent(Path folder) throws IOException {
        Path source = Paths.get("stubs/sample-content"), content = folder.resolve("content");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path path : files.collect(Collectors.toList()))
                Files.copy(path, content.resolve(source.relativize(path).toString()));
        }
        return content;
    }

    /**
     * Drops the DAOs that the model classes keep in statics: Robolectric keeps statics from test to
     * test, and those DAOs would still read and write an earlier test's database.
     */
    public static void forgetDaos() {
        for (Class<?> table : ReflectionHelpers.<Class<?>[]>getStaticField(PersistenceManager.class, "TABLES"))
            ReflectionHelpers.setStaticField(table, "_dao", null);
    }

    /** Starts the launcher activity that the manifest names, as the launcher does. */
    public static AppDriver launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(intent);
    }

    public static AppDriver start(Intent intent) {
        // A device has an ANDROID_ID (preview mode's device id); Robolectric's has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5c0f4ae1d2b3a697");
        // The host's first native graphics call, made by several background threads at once (PDF tiles,
        // pictures), can fail to find java.nio's buffer classes and abort the process: make it here first.
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(IntBuffer.allocate(4));
        // The host's MediaPlayer plays only sources it has media info for: a minute's audio or video for any.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AppDriver driver = new AppDriver();
        driver.push(intent);
        driver.settle();
        return driver;
    }

    public Activity current() {
        return _stack.peek().get();
    }

    /** Runs the main looper for the given time of the app's clock while the background threads work, following started and finished activities. */
    public AppDriver settle(int millis) {
        for (int waited = 0; waited < millis; waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            follow();
            frame(current().getWindow().getDecorView());
        }
        return this;
    }

    /**
     * Does what a device's frames and web engine would, which Robolectric doesn't: moves the side
     * drawers' slides on, and tells each web view's client that its newly loaded page has finished.
     */
    private void frame(View view) {
        if (view instanceof DrawerLayout)
            view.computeScroll();
        if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            if (url != null && !url.equals(_loaded.put((WebView) view, url)) && shadowOf((WebView) view).getWebViewClient() != null)
                shadowOf((WebView) view).getWebViewClient().onPageFinished((WebView) view, url);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                frame(((ViewGroup) view).getChildAt(i));
    }

    public AppDriver settle() {
        return settle(4000);
    }

    /** Lets the app run until the text shows (at most 20 s of its clock), as a user waits for content. */
    public AppDriver waitFor(String text) {
        for (int i = 0; i < 40 && !texts().contains(text); i++)
            settle(500);
        return this;
    }

    private void follow() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                outside.add(next);
                continue;
            }
            if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                while (!_stack.isEmpty() && !next.getComponent().getClassName().equals(current().getClass().getName()))
                    _stack.pop().pause().stop().destroy();
                // A singleTop activity is kept: it gets the intent and comes to the front again.
                if (!_stack.isEmpty() && singleTop(next)) {
                    _stack.peek().newIntent(next).restart().resume();
                    continue;
                }
                if (!_stack.isEmpty())
                    _stack.pop().pause().stop().destroy();
            } else if (!_stack.isEmpty()) {
                _stack.peek().pause().stop();
            }
            push(next);
        }
        while (_stack.size() > 1 && current().isFinishing()) {
            _stack.pop().pause().stop().destroy();
            _stack.peek().restart().resume();
        }
    }

    private static boolean singleTop(Intent intent) {
        try {
            return (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private void push(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // As Android does, an activity that finishes in onCreate is neither started nor resumed.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            _stack.push(controller.get().isFinishing() ? controller : controller.start().postCreate(null).resume().visible().windowFocusChanged(true));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The windows on the screen, the top one last: the current activity's and those of its dialogs. */
    public List<View> windows() {
        View decor = current().getWindow().getDecorView();
        List<View> views = new ArrayList<>();
        if (decor.isShown() && decor.getWindowToken() != null)
            views.add(decor);
        for (View root : ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews"))
            if (root != decor && root.isShown() && root.getWindowToken() != null && activityOf(root.getContext()) == current())
                views.add(root);
        return views;
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity))
            context = ((ContextWrapper) context).getBaseContext();
        return context instanceof Activity ? (Activity) context : null;
    }

    /** The top window's root view: the screen as the user sees it. */
    public View top() {
        List<View> windows = windows();
        return windows.get(windows.size() - 1);
    }

    /** The visible texts of the screen, window by window. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View root : windows())
            collect(root, texts);
        return texts;
    }

    static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        else if (view instanceof EditText && ((EditText) view).getHint() != null)
            texts.add("[" + ((EditText) view).getHint() + "]");
        else if (view.getContentDescription() != null && !(view instanceof ViewGroup))
            texts.add("(" + view.getContentDescription() + ")");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    public String screen() {
        return current().getClass().getSimpleName() + ": " + String.join(" | ", texts());
    }

    /** The visible view that shows the text (or has it as its content description), in the top window that has one. */
    public View find(String text) {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View found = find(windows.get(i), text);
            if (found != null)
                return found;
        }
        throw new AssertionError("Nothing shows \"" + text + "\" on " + screen());
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof ViewGroup)
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        boolean shows = view instanceof TextView && text.equals(((TextView) view).getText().toString())
                || view instanceof EditText && ((EditText) view).getHint() != null && text.equals(((EditText) view).getHint().toString())
                || view.getContentDescription() != null && text.equals(view.getContentDescription().toString());
        return shows ? view : null;
    }

    /** The middle of the part of the view that shows on the screen, as its parents scale and clip it. */
    private static float[] middle(View view) {
        android.graphics.Rect shown = new android.graphics.Rect();
        view.getGlobalVisibleRect(shown);
        return new float[]{shown.exactCenterX(), shown.exactCenterY()};
    }

    /** A finger's tap on the middle of the view that shows the text. */
    public AppDriver tap(String text) {
        return tap(find(text));
    }

    public AppDriver tap(View view) {
        // As a user first scrolls a list until the view shows whole.
        view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
        float[] at = middle(view);
        return tap(view.getRootView(), at[0], at[1]);
    }

    /** A finger's tap at (x, y) of the window. */
    public AppDriver tap(View root, float x, float y) {
        long time = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        root.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        return settle();
    }

    /** A finger's slow swipe from the middle of the view by (dx, dy), as when scrolling a list. */
    public AppDriver swipe(View view, int dx, int dy) {
        float[] at = middle(view);
        return swipe(view.getRootView(), at[0], at[1], dx, dy);
    }

    /** A finger's slow swipe from (x, y) of the window by (dx, dy). */
    public AppDriver swipe(View root, float x, float y, int dx, int dy) {
        long time = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            root.dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10f, y + dy * i / 10f, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        return settle();
    }

    /** A finger's quick swipe from the middle of the view by (dx, dy), a fling (as when turning a page). */
    public AppDriver fling(View view, int dx, int dy) {
        float[] at = middle(view);
        return fling(view.getRootView(), at[0], at[1], dx, dy);
    }

    /** A finger's quick swipe from (x, y) of the window by (dx, dy). */
    public AppDriver fling(View root, float x, float y, int dx, int dy) {
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i <= 5; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // The finger stays on the screen.
            float toX = Math.max(0, Math.min(root.getWidth() - 1, x + dx * i / 5f));
            root.dispatchTouchEvent(MotionEvent.obtain(time, time + 10 * i, action, toX, y + dy * i / 5f, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return settle();
    }

    /** Types into the field with the hint. */
    public AppDriver type(String hint, String value) {
        ((EditText) find(hint)).setText(value);
        return settle(200);
    }

    /** The user leaves the app and comes back to it. */
    public AppDriver resume() {
        _stack.peek().pause().stop().restart().resume();
        return settle();
    }

    /** The user leaves the app and starts it again from the launcher, as by tapping its icon. */
    public AppDriver relaunch() {
        _stack.peek().pause().stop();
        return launch();
    }

    /** Opens the side drawer of the screen shown as its toolbar button does (openDrawer(START), which refreshes its rows), at once instead of sliding. */
    public AppDriver drawer() {
        DrawerLayout layout = findIn(current().getWindow().getDecorView(), DrawerLayout.class);
        layout.openDrawer(android.view.Gravity.START, false);
        layout.openDrawer(android.view.Gravity.START);
        return settle();
    }

    /** The view of the type whose parent is on the screen (Robolectric's web views measure 0x0 themselves). */
    public static <T extends View> T findIn(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown() && ((View) view.getParent()).getGlobalVisibleRect(new android.graphics.Rect()))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findIn(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Ends the side drawer's closing slide at once (Robolectric draws no frames to move it). */
    public AppDriver drawerClosed() {
        findIn(current().getWindow().getDecorView(), DrawerLayout.class).closeDrawer(android.view.Gravity.START, false);
        return settle(500);
    }

    /** The Back key: it closes the top dialog first, as on a device. */
    public AppDriver back() {
        View top = top();
        if (top == current().getWindow().getDecorView()) {
            current().onBackPressed();
        } else {
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        return settle();
    }

    /** Saves a picture of the top window as PNG (the views draw only in Robolectric's native graphics mode). */
    public void savePicture(File file) throws Exception {
        View root = top();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
