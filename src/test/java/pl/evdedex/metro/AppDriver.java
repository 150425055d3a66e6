package pl.evdedex.metro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the app the way its host does: starts the launcher activity of the manifest, follows the
 * activities the app starts and finishes, lets the main looper and the background work run, taps
 * and types like a user and tells what the screen shows. The start (Launch) and the job tests use it.
 */
public class AppDriver {
    private final Deque<ActivityController<? extends Activity>> _stack = new ArrayDeque<>();

    /** Starts the launcher activity that the manifest names, as the launcher does. */
    public static AppDriver launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(intent);
    }

    public static AppDriver start(Intent intent) {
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
        }
        return this;
    }

    public AppDriver settle() {
        return settle(4000);
    }

    private void follow() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                while (!_stack.isEmpty() && !next.getComponent().getClassName().equals(current().getClass().getName()))
                    _stack.pop().pause().stop().destroy();
                if (!_stack.isEmpty())
                    _stack.pop().pause().stop().destroy();
            } else if (!_stack.isEmpty()) {
                _stack.peek().pause().stop();
            }
            push(next);
        }
        while (_stack.size() > 1 && current().isFinishing()) {
            _stack.pop().pause().stop().destroy();
            _stack.peek().restart().start().resume();
        }
    }

    @SuppressWarnings("unchecked")
    private void push(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            _stack.push(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The windows on the screen, the top one last: the activity's and those of its dialogs. */
    public List<View> windows() {
        List<View> views = new ArrayList<>();
        for (View root : ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews"))
            if (root.isShown() && root.getWindowToken() != null)
                views.add(root);
        return views;
    }

    /** The visible texts of the screen, window by window. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View root : windows())
            collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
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

    /** A finger's tap on the middle of the view that shows the text. */
    public AppDriver tap(String text) {
        return tap(find(text));
    }

    public AppDriver tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        root.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        return settle();
    }

    /** Types into the field with the hint. */
    public AppDriver type(String hint, String value) {
        ((EditText) find(hint)).setText(value);
        return settle(200);
    }

    /** The user leaves the app and comes back to it. */
    public AppDriver resume() {
        _stack.peek().pause().stop().restart().start().resume();
        return settle();
    }

    public AppDriver back() {
        current().onBackPressed();
        return settle();
    }

    /** Saves a picture of the top window as PNG (the views draw only in Robolectric's native graphics mode). */
    public void savePicture(File file) throws Exception {
        List<View> windows = windows();
        View root = windows.get(windows.size() - 1);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
