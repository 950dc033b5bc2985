package com.renlelio.wechatrestore;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;
import android.widget.ViewAnimator;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowViewAnimator;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for the start runner and the tests: device setup, launch, idling (the shown windows drawn as the clock
 * runs), taps on any window, other apps' starts, view dumps.
 */
public final class AppDriver {
    private static final String[][] ROMS = {
        {"miui", "Xiaomi"}, {"emui", "HUAWEI"}, {"oppo", "OPPO"}, {"flyme", "Meizu"}, {"other", "Google"}};

    /** The started activities, bottom first, as the phone's back stack holds them. */
    private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** What the app started in other apps (a ROM's backup app, an uninstall, a viewer), in order. */
    private static final List<Intent> otherApps = new ArrayList<>();

    private AppDriver() {
    }

    /** External storage at sdcard (null: Robolectric's own), the ROM's maker, and the permissions granted. */
    public static File device(String sdcard, String rom) {
        for (String[] r : ROMS) {
            if (r[0].equalsIgnoreCase(rom)) {
                ShadowBuild.setManufacturer(r[1]);
                ShadowBuild.setBrand(r[1]);
            }
        }
        if (sdcard != null) {
            new File(sdcard).mkdirs();
            ShadowEnvironment.setExternalStorageDirectory(new File(sdcard).getAbsoluteFile().toPath());
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Environment.getExternalStorageDirectory();
    }

    /** Starts the manifest's launcher activity and lets its first loads finish. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        activities.clear();
        otherApps.clear();
        activities.add(Robolectric.buildActivity(type, intent).setup());
        idle(1500);
        return activities.get(0).get();
    }

    /**
     * Runs the main looper and its clock for about ms milliseconds, so that delayed posts and work on other threads finish,
     * drawing the shown windows at each step as a phone draws its frames (a pager's page turn advances as it is drawn).
     */
    public static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        Bitmap frame = null;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            List<View> roots = windows();
            if (!roots.isEmpty() && roots.get(0).getWidth() > 0 && roots.get(0).getHeight() > 0) {
                if (frame == null) frame = Bitmap.createBitmap(roots.get(0).getWidth(), roots.get(0).getHeight(), Bitmap.Config.ARGB_8888);
                draw(new Canvas(frame), roots);
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The apps other than this one that the app started, in order. */
    public static List<Intent> otherApps() {
        return otherApps;
    }

    /** Root views of the top activity's window and the windows above it (dialogs), bottom first. */
    public static List<View> windows() {
        List<View> views = new ArrayList<>(ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews"));
        int top = 0;
        for (int i = 0; i < views.size(); i++) {
            ViewGroup.LayoutParams lp = views.get(i).getLayoutParams();
            if (lp instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) lp).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) top = i;
        }
        return views.subList(top, views.size());
    }

    /** The topmost view on screen whose id name or text is key (else one scrolled into view, as a user scrolls to it), or null. */
    public static View find(String key) {
        List<View> roots = windows();
        int id = RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(key, "id", RuntimeEnvironment.getApplication().getPackageName());
        for (boolean scroll : new boolean[] {false, true}) {
            for (int i = roots.size() - 1; i >= 0; i--) {
                View v = find(roots.get(i), key, id, scroll);
                if (v != null) return v;
            }
        }
        return null;
    }

    private static View find(View v, String key, int id, boolean scroll) {
        if (!v.isShown() || (!scroll && !v.getGlobalVisibleRect(new Rect()))) return null;
        if ((id != 0 && v.getId() == id) || (v instanceof TextView && key.contentEquals(((TextView) v).getText()))) {
            if (scroll) v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
            return v.getGlobalVisibleRect(new Rect()) ? v : null;
        }
        if (v instanceof ViewGroup) {
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) v).getChildAt(i), key, id, scroll);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The view named key as find gives it, waited for up to 20 s of real time with the clock running, as a user waits while
     * the app works; else one that a user swipes to in the shown lists (topmost window first), a screen
     * at a time with the clock running between, down and then up until it shows or the list ends, so that the lists' scroll
     * listeners load their further pages on the way.
     */
    private static View reach(String key) throws InterruptedException {
        View v = find(key);
        for (long end = System.currentTimeMillis() + 20000; v == null && System.currentTimeMillis() < end; v = find(key)) idle(200);
        if (v != null) return v;
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            for (View list : lists(roots.get(i), new ArrayList<>())) {
                for (int direction : new int[] {1, -1}) {
                    while (list.canScrollVertically(direction)) {
                        if (list instanceof AbsListView) ((AbsListView) list).scrollListBy(direction * list.getHeight());
                        else list.scrollBy(0, direction * list.getHeight());
                        idle(500);
                        if ((v = find(key)) != null) return v;
                    }
                }
            }
        }
        return null;
    }

    /** The lists (RecyclerView, AbsListView) on screen under v. */
    private static List<View> lists(View v, List<View> found) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return found;
        if (v instanceof RecyclerView || v instanceof AbsListView) {
            found.add(v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) lists(((ViewGroup) v).getChildAt(i), found);
        }
        return found;
    }

    /**
     * Does what a user does with key: BACK presses the back key on the topmost window, ID=TEXT types TEXT into that field,
     * else taps the view named by key, reached as reach does (its nearest clickable ancestor when it is plain text, a list's
     * item click on a row). Then idles, shows each activity of this app that was started (other apps' starts
     * are kept in otherApps) and takes a finished one away.
     */
    public static void tap(String key) throws Exception {
        if (key.equals("BACK")) {
            List<View> roots = windows();
            View top = roots.get(roots.size() - 1);
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (key.indexOf('=') > 0) {
            View field = find(key.substring(0, key.indexOf('=')));
            if (!(field instanceof TextView)) throw new IllegalStateException("no field shown is named " + key);
            field.requestFocus();
            // typed as a keyboard types, at the cursor, which then stands after the text
            ((TextView) field).setText("");
            ((TextView) field).append(key.substring(key.indexOf('=') + 1));
        } else {
            View v = reach(key);
            if (v == null) throw new IllegalStateException("nothing shown is named " + key);
            View target = v;
            while (!target.isClickable() && target.getParent() instanceof View && !(target.getParent() instanceof AdapterView)) {
                target = (View) target.getParent();
            }
            if (!target.isClickable() && target.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) target.getParent();
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
            } else {
                (target.isClickable() ? target : v).performClick();
            }
        }
        idle(800);
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> starts = new ArrayList<>();
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) starts.add(0, started);
        for (Intent started : starts) {
            // the system's permission screen: the permissions are granted, so a phone shows nothing
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) continue;
            if (started.getComponent() == null || !started.getComponent().getPackageName().equals(app.getPackageName())) {
                otherApps.add(started);
                continue;
            }
            Class<?> type = Class.forName(started.getComponent().getClassName(), true, AppDriver.class.getClassLoader());
            ActivityController<? extends Activity> below = activities.isEmpty() ? null : activities.get(activities.size() - 1);
            if (below != null) below.pause();
            activities.add(Robolectric.buildActivity(type.asSubclass(Activity.class), started).setup());
            if (below != null) below.stop();
            idle(800);
        }
        ActivityController<? extends Activity> top = activities.isEmpty() ? null : activities.get(activities.size() - 1);
        if (top != null && top.get().isFinishing()) {
            activities.remove(top);
            top.pause();
            if (!activities.isEmpty()) activities.get(activities.size() - 1).restart().resume();
            top.stop().destroy();
            idle(800);
        }
    }

    /** Every window's view tree: class, id name, visibility, text, checked. */
    public static String dump() {
        StringBuilder sb = new StringBuilder();
        for (View root : windows()) dump(root, "", sb);
        return sb.toString();
    }

    private static void dump(View view, String indent, StringBuilder sb) {
        sb.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() > 0) {
            try {
                sb.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // an id without a name
            }
        }
        if (view.getVisibility() != View.VISIBLE) sb.append(view.getVisibility() == View.GONE ? " GONE" : " INVISIBLE");
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof Checkable && ((Checkable) view).isChecked()) sb.append(" checked");
        sb.append('\n');
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), indent + "  ", sb);
            }
        }
    }

    /** Draws every window, dialogs centred over the activity, into file. */
    public static File screenshot(File file) throws Exception {
        List<View> roots = windows();
        View base = roots.get(0);
        Bitmap bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (int pass = 0; pass < 2; pass++) {
            // the first pass starts drawable transitions (Glide's cross-fade), the second draws them finished
            if (pass == 1) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            draw(canvas, roots);
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsoluteFile();
    }

    /** Draws roots, the first being the activity's window, dialogs centred over it. */
    private static void draw(Canvas canvas, List<View> roots) {
        View base = roots.get(0);
        for (View root : roots) {
            int save = canvas.save();
            canvas.translate((base.getWidth() - root.getWidth()) / 2f, (base.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restoreToCount(save);
        }
    }

    /** Robolectric's flipper divides by its child count on showNext, where a phone's flips an empty one without fault. */
    @Implements(ViewAnimator.class)
    public static class PhoneViewAnimator extends ShadowViewAnimator {
        @Implementation
        @Override
        protected void showNext() {
            if (realViewGroup.getChildCount() > 0) super.showNext();
        }
    }
}
