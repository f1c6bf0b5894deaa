/*
 * The host keeps its own back stack in stack, one Started record per activity it launched. start
 * builds and pushes an activity; settle then loops, letting looper time pass and calling follow,
 * which launches whatever the app asked to start and pops finished activities, passing results
 * back to the one that asked for them. launch reads the step script line by line; step carries out
 * each line on the topmost dialog or activity, found through find, findTarget and tap, and print
 * dumps the resulting view tree. If a step fails, the script goes on with the next line; if
 * settling fails, the run stops.
 */
package com.nordenia.stencil.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import backend.BackendServer;
import backend.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * The host's part: starts the app under Robolectric as Android would. It starts the back-end stand-in,
 * launches the launcher activity, starts each activity the app asks for (resolved through the manifest),
 * idles the loopers and background work, and prints each screen after each step.
 * Steps (file named by -Dsteps, one a line): wait, click ID, type ID TEXT, tap TEXT, item ID N, menu N,
 * back, shot NAME. Run: see README, "Starting the app". Not a test: surefire's default includes skip it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /**
     * The head is the top activity: push adds at the head, and peek and iteration start there.
     */
    private final Deque<Started> stack = new ArrayDeque<>();
    /**
     * Stopped in launch's finally block, and also by the "offline" step.
     */
    private BackendServer backend;
    /**
     * How many toasts print has already reported, so each print shows only the toasts that came
     * after.
     */
    private int shownToasts;

    /**
     * Records one launched activity: its controller, the intent that started it (handed back to
     * receiveResult), its request code (-1 when no result is wanted), and whether it got past
     * onCreate, which decides how follow tears it down.
     */
    private static class Started {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;
        boolean started;

        Started(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    @Test
    public void launch() throws Exception {
        // -Dlog=true sends Robolectric's log to standard output.
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.out;
        }
        // The device: -Dqualifiers=+sw720dp-land makes it a tablet.
        if (System.getProperty("qualifiers") != null) {
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        }
        // The device's storage: mounted, or another state given by -Dstorage (e.g. removed).
        ShadowEnvironment.setExternalStorageState(System.getProperty("storage", Environment.MEDIA_MOUNTED));
        // Started before the launch and stopped in finally, even when the loop ends by a break or
        // an exception.
        backend = TestBackend.start();
        try {
            // The launcher intent has no component, so start resolves it through the package
            // manager.
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            start(main, -1);
            settle();
            print("start");
            String steps = System.getProperty("steps");
            // With no -Dsteps or an empty value, only the start screen is printed.
            List<String> lines = steps == null || steps.isEmpty() ? Collections.<String>emptyList()
                    : Files.readAllLines(Paths.get(steps), StandardCharsets.UTF_8);
            for (String line : lines) {
                line = line.trim();
                // Blank lines and lines starting with # are skipped.
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // An empty stack means every activity has finished.
                if (stack.isEmpty()) {
                    System.out.println("=== the app has closed; remaining steps skipped");
                    break;
                }
                // A failing step is reported and the script goes on to the next line.
                try {
                    step(line);
                } catch (RuntimeException e) {
                    System.out.println("!!! step failed: " + line + ": " + e);
                }
                // A failure while settling means the app threw, so the run stops there.
                try {
                    settle();
                } catch (RuntimeException e) {
                    System.out.println("!!! the app crashed after: " + line);
                    e.printStackTrace(System.out);
                    break;
                }
                // The screen is printed after every step, even a failed one.
                print(line);
            }
        } finally {
            backend.stop();
        }
    }

    private void step(String line) throws Exception {
        // Splits into at most three parts, so in "type ID TEXT" the text keeps its spaces.
        String[] p = line.split("\\s+", 3);
        switch (p[0]) {
            case "wait":
                // wait settles five times; each settle ends after 10 quiet rounds or 400 rounds.
                for (int i = 0; i < 5; i++) {
                    settle();
                }
                break;
            case "click":
                View clicked = find(p[1]);
                // a field, or a view with no click listener (a drawing pad), answers the touch itself
                if (clicked instanceof EditText || !clicked.isClickable()) {
                    long now = android.os.SystemClock.uptimeMillis();
                    for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                        // Down and up land at the view's centre with the same timestamp.
                        MotionEvent touch = MotionEvent.obtain(now, now, action, clicked.getWidth() / 2f, clicked.getHeight() / 2f, 0);
                        clicked.dispatchTouchEvent(touch);
                        touch.recycle();
                    }
                } else if (!clicked.isEnabled()) {
                    // A clickable but disabled view fails the step instead of silently ignoring
                    // the click.
                    throw new IllegalStateException("#" + p[1] + " is disabled");
                } else {
                    clicked.performClick();
                }
                break;
            case "type":
                // "type ID" with no text types an empty string.
                type(find(p[1]), p.length > 2 ? p[2] : "");
                break;
            case "tap":
                // Drops "tap" and keeps the rest of the line, spaces included, e.g. "tap Save
                // order" taps "Save order".
                tap(line.substring(4).trim());
                break;
            case "item":
                View list = find(p[1]);
                if (list instanceof AdapterView) {
                    clickItem((AdapterView<?>) list, Integer.parseInt(p[2]));
                } else { // the app's own adapter views (TwoWayGridView) have the same two members
                    int position = Integer.parseInt(p[2]);
                    // Both members are looked up by name on the view's own class.
                    Adapter adapter = (Adapter) list.getClass().getMethod("getAdapter").invoke(list);
                    list.getClass().getMethod("performItemClick", View.class, int.class, long.class)
                            .invoke(list, adapter.getView(position, null, (ViewGroup) list), position, adapter.getItemId(position));
                }
                break;
            case "menu":
                // N counts drawer entries without header rows: with one header, "menu 2" clicks
                // position 3.
                AdapterView<?> drawer = drawerList(top().getWindow().getDecorView());
                int headers = drawer instanceof ListView ? ((ListView) drawer).getHeaderViewsCount() : 0;
                clickItem(drawer, headers + Integer.parseInt(p[1]));
                break;
            case "drag": // drag ID N TARGET: long-press item N of list ID, drop it on view TARGET (an id or a text shown)
                // A limit of 4 lets the drop target be a text with spaces.
                String[] d = line.split("\\s+", 4);
                drag((AdapterView<?>) find(d[1]), Integer.parseInt(d[2]), findTarget(d[3]));
                break;
            case "hold": // hold ID N: long-press item N of list ID
                AdapterView<?> held = (AdapterView<?>) find(p[1]);
                int at = Integer.parseInt(p[2]);
                // Calls the list's long-click listener directly with a fresh row view; a list
                // without a listener throws, which launch reports as a failed step.
                held.getOnItemLongClickListener().onItemLongClick(held,
                        held.getAdapter().getView(at, null, held), at, held.getAdapter().getItemId(at));
                break;
            case "swipe": // swipe left|right: a finger across the middle of the screen
                View screen = top().getWindow().getDecorView();
                // Left runs from 80% to 20% of the width, right the other way.
                float from = screen.getWidth() * (p[1].equals("left") ? 0.8f : 0.2f);
                float to = screen.getWidth() * (p[1].equals("left") ? 0.2f : 0.8f);
                long down = android.os.SystemClock.uptimeMillis();
                // Seven events 15 ms apart: down at i = 0, moves at 1–5, up at 6. On a 360 px wide
                // screen, swiping left gives x = 288, 252, 216, 180, 144, 108, 72.
                for (int i = 0; i <= 6; i++) {
                    int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                    MotionEvent move = MotionEvent.obtain(down, down + i * 15, action, from + (to - from) * i / 6, screen.getHeight() / 2f, 0);
                    screen.dispatchTouchEvent(move);
                    move.recycle();
                }
                break;
            case "offline": // the device loses the network: the back end no longer answers
                backend.stop();
                break;
            case "away": // away N: the user leaves the app (Home) and comes back N seconds later
                // The top activity is paused and stopped, the main looper's clock advances N
                // seconds, and then the activity is restarted and resumed.
                stack.peek().controller.pause().stop();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(p[1])));
                stack.peek().controller.restart().resume();
                break;
            case "back":
                // A showing dialog takes the back press before the activity.
                Dialog dialog = topDialog();
                if (dialog != null) {
                    dialog.onBackPressed();
                } else {
                    top().onBackPressed();
                }
                break;
            case "shot":
                shot(p[1]);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + p[0]);
        }
    }

    /** Focuses the field as a user's touch does, then types; a group of boxes (a PIN) gets one character each. */
    private static void type(View field, String text) {
        // TextView includes EditText: the view is focused first, as a touch would, then given the
        // whole text.
        if (field instanceof TextView) {
            field.requestFocus();
            ((TextView) field).setText(text);
            return;
        }
        if (field instanceof SearchView) { // touched (focused), typed, then the keyboard's search key
            ((SearchView) field).setIconified(false);
            field.requestFocus();
            ((SearchView) field).setQuery(text, true);
            return;
        }
        // Any other view is treated as a group of boxes: its EditTexts in tree order get one
        // character each, so "1234" fills the first four of six boxes, and characters beyond the
        // last box are dropped.
        List<View> boxes = new ArrayList<>();
        collect(field, boxes);
        for (int i = 0; i < boxes.size() && i < text.length(); i++) {
            if (!boxes.get(i).hasFocus()) {
                boxes.get(i).requestFocus();
            }
            ((EditText) boxes.get(i)).setText(text.substring(i, i + 1));
        }
    }

    /**
     * Depth-first; an EditText is added without looking inside it.
     */
    private static void collect(View view, List<View> boxes) {
        if (view instanceof EditText) {
            boxes.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), boxes);
            }
        }
    }

    /** A long press on an item starts the app's drag; the host then delivers the drop, as Android's drag does. */
    private static void drag(AdapterView<?> list, int position, View target) throws Exception {
        // The long-pressed row becomes the drag's local state, so the target receives that view in
        // each event.
        Adapter adapter = list.getAdapter();
        View item = adapter.getView(position, null, list);
        list.getOnItemLongClickListener().onItemLongClick(list, item, position, adapter.getItemId(position));
        // The four events go to the target only, in the order Android delivers them.
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENTERED,
                DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            target.dispatchDragEvent(dragEvent(action, item));
        }
    }

    /**
     * Uses the first declared method named obtain with an int first and at least four parameters:
     * the action goes first, every Object parameter gets localState, ints and floats get 0,
     * booleans are true only for ACTION_DROP, and anything else is null. It throws if no such
     * method is found.
     */
    private static DragEvent dragEvent(int action, Object localState) throws Exception {
        for (Method obtain : DragEvent.class.getDeclaredMethods()) {
            Class<?>[] types = obtain.getParameterTypes();
            if (!obtain.getName().equals("obtain") || types.length < 4 || types[0] != int.class) {
                continue;
            }
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                args[i] = i == 0 ? (Object) action : types[i] == Object.class ? localState
                        : types[i] == int.class ? (Object) 0 : types[i] == float.class ? (Object) 0f
                        : types[i] == boolean.class ? (Object) (action == DragEvent.ACTION_DROP) : null;
            }
            obtain.setAccessible(true);
            return (DragEvent) obtain.invoke(null, args);
        }
        throw new IllegalStateException("no DragEvent.obtain");
    }

    private Activity top() {
        return stack.peek().controller.get();
    }

    /**
     * An intent with a component is used as it is; otherwise the manifest is searched. If nothing
     * resolves or the class is missing, a message is printed and nothing is pushed.
     */
    private void start(Intent intent, int requestCode) {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                System.out.println("!!! no activity in the manifest takes " + intent);
                return;
            }
            name = info.activityInfo.name;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("!!! " + name + " is not in the build");
            return;
        }
        // The previous top is paused and stopped only if it reached start, since one that finished
        // in onCreate was never resumed.
        if (!stack.isEmpty()) {
            if (stack.peek().started) {
                stack.peek().controller.pause().stop();
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        // Pushed before create, so the started flag below is set on this entry.
        stack.push(new Started(controller, intent, requestCode));
        // As Android does, an activity that finishes in onCreate is neither started nor resumed.
        controller.create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
            stack.peek().started = true;
        }
    }

    /** Idles the main looper and waits for background work, starting and finishing activities as asked. */
    private void settle() throws Exception {
        // Each round advances 100 ms of main-looper time and sleeps 25 ms of real time for
        // background threads. quiet counts consecutive rounds with no stack change, no progress
        // dialog and an idle looper; the loop ends after 10 such rounds, after 400 rounds (40 s of
        // looper time), or when the stack empties.
        int quiet = 0;
        for (int i = 0; i < 400 && quiet < 10 && !stack.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
            boolean changed = follow();
            if (!stack.isEmpty()) { // a drawer slides as frames are drawn: let it go on
                View drawer = findAny(top().getWindow().getDecorView(), v -> v instanceof DrawerLayout);
                if (drawer != null) {
                    drawer.computeScroll();
                }
            }
            // A showing dialog whose class name contains "Progress" counts as busy work.
            boolean busy = topDialog() != null && topDialog().getClass().getSimpleName().contains("Progress");
            quiet = changed || busy || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
        }
    }

    /**
     * Returns true if it launched or removed any activity.
     */
    private boolean follow() {
        boolean changed = false;
        ShadowActivity.IntentForResult next = null;
        // Looks from the top down and keeps the first for-result start it finds; once one is
        // found, no further activities are asked.
        for (Started started : new ArrayList<>(stack)) { // the top, or one that started another as it finished
            next = next != null ? next : shadowOf(started.controller.get()).getNextStartedActivityForResult();
        }
        Intent fromApp = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A for-result start from an activity takes precedence over a start made from the
        // application context, which uses request code -1.
        if (next != null) {
            start(next.intent, next.requestCode);
            changed = true;
        } else if (fromApp != null) {
            start(fromApp, -1);
            changed = true;
        }
        // Works on a copy, because start and remove change the stack inside the loop.
        List<Started> all = new ArrayList<>(stack);
        for (Started started : all) {
            Activity activity = started.controller.get();
            if (activity.isFinishing() || activity.isDestroyed()) {
                // The activity started while finishing is pushed first, so it becomes the top and
                // the finishing one is no longer treated as top.
                ShadowActivity.IntentForResult pending = shadowOf(activity).getNextStartedActivityForResult();
                if (pending != null) { // it started another as it finished: that one comes first
                    start(pending.intent, pending.requestCode);
                }
                boolean wasTop = started == stack.peek();
                stack.remove(started);
                // An activity that never started is only destroyed; a started one is paused first
                // if it was on top (the others were paused when they were covered), then stopped
                // and destroyed.
                if (!activity.isDestroyed() && !started.started) {
                    started.controller.destroy();
                } else if (!activity.isDestroyed()) {
                    if (wasTop) {
                        started.controller.pause();
                    }
                    started.controller.stop().destroy();
                }
                // When the top finished, the new top gets its result if a request code of 0 or
                // more was used, then it is restarted and resumed.
                if (wasTop && !stack.isEmpty()) {
                    Activity parent = stack.peek().controller.get();
                    if (started.requestCode >= 0) {
                        ShadowActivity child = shadowOf(activity);
                        shadowOf(parent).receiveResult(started.intent, child.getResultCode(), child.getResultIntent());
                    }
                    stack.peek().controller.restart().resume();
                }
                changed = true;
            }
        }
        return changed;
    }

    private void print(String step) {
        StringBuilder out = new StringBuilder("\n=== after: ").append(step).append('\n');
        if (stack.isEmpty()) {
            System.out.println(out.append("(no activity: the app has closed)"));
            return;
        }
        Activity activity = top();
        out.append("screen: ").append(activity.getClass().getName());
        if (activity.getTitle() != null) {
            out.append(" \"").append(activity.getTitle()).append('"');
        }
        out.append('\n');
        describe(activity.getWindow().getDecorView(), 1, out);
        // Each dialog that is still showing is described after the activity's views.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                out.append("dialog: ").append(dialog.getClass().getSimpleName()).append('\n');
                describe(dialog.getWindow().getDecorView(), 1, out);
            }
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // Prints one toast line for each toast shown since the last print.
        for (; shownToasts < toasts.size(); shownToasts++) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        System.out.print(out);
    }

    /**
     * Skips views that are not VISIBLE, together with their subtrees; a view gets a line only if
     * it has an id name or text, indented two spaces per level up to 12 levels. Text is the quoted
     * text or else the hint, followed by any error and, for check boxes, [x] or [ ].
     */
    private void describe(View view, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(view);
        String text = null;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            text = t == null || t.length() == 0 ? null : "\"" + t + "\"";
            if (text == null && view instanceof EditText && ((EditText) view).getHint() != null) {
                text = "hint \"" + ((EditText) view).getHint() + "\"";
            }
            if (((TextView) view).getError() != null) {
                text = (text == null ? "" : text + " ") + "error \"" + ((TextView) view).getError() + "\"";
            }
            if (view instanceof CompoundButton) {
                text = (text == null ? "" : text + " ") + (((CompoundButton) view).isChecked() ? "[x]" : "[ ]");
            }
        } else if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            text = (adapter == null ? 0 : adapter.getCount()) + " items";
            // When no rows have been laid out yet, the first 12 items are named by their toString.
            if (adapter != null && ((AdapterView<?>) view).getChildCount() == 0) { // rows not laid out yet: name them
                for (int i = 0; i < adapter.getCount() && i < 12; i++) {
                    text += (i == 0 ? ": \"" : ", \"") + adapter.getItem(i) + "\"";
                }
            }
        }
        if (id != null || text != null) {
            out.append("  ".repeat(Math.min(depth, 12))).append(view.getClass().getSimpleName());
            if (id != null) {
                out.append(" #").append(id);
            }
            if (text != null) {
                out.append(' ').append(text.replace('\n', ' '));
            }
            out.append('\n');
        }
        // Goes into the children of ViewGroups, including list and grid views, but not into other
        // adapter views.
        if (view instanceof ViewGroup && !(view instanceof AdapterView && !(view instanceof AbsListView))) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), depth + 1, out);
            }
        }
    }

    /**
     * Views with no id, or with an id below 0x7f000000 (outside the app's own resource package),
     * get no name; an id the resources cannot resolve also gives null.
     */
    private static String idName(View view) {
        if (view.getId() == View.NO_ID || view.getId() < 0x7f000000) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The top dialog comes before the activity, so views in the dialog are found first.
     */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Dialog dialog = topDialog();
        if (dialog != null) {
            roots.add(dialog.getWindow().getDecorView());
        }
        roots.add(top().getWindow().getDecorView());
        return roots;
    }

    /**
     * Returns the most recently shown dialog that is still showing, or null if there is none.
     */
    private Dialog topDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /**
     * Matches by resource entry name among visible views; the dialog is searched before the
     * activity.
     */
    private View find(String idName) {
        for (View root : roots()) {
            View found = find(root, v -> idName.equals(idName(v)));
            if (found != null) {
                return found;
            }
        }
        throw new IllegalStateException("no visible view #" + idName);
    }

    /**
     * Tries the id first, then text shown (ignoring case), climbing from a text to its nearest
     * clickable ancestor; each root is tried completely before the next.
     */
    private View findTarget(String idOrText) {
        for (View root : roots()) {
            View found = find(root, v -> idOrText.equals(idName(v)));
            if (found == null) {
                found = find(root, v -> v instanceof TextView && idOrText.equalsIgnoreCase(String.valueOf(((TextView) v).getText())));
                while (found != null && !found.isClickable() && found.getParent() instanceof View) {
                    found = (View) found.getParent();
                }
            }
            if (found != null) {
                return found;
            }
        }
        throw new IllegalStateException("nothing visible is #" + idOrText + " or shows it");
    }

    /**
     * Finds a visible view showing the text, ignoring case, then climbs to a clickable ancestor
     * but stops at a list row. A row with no click listener of its own gets an item click at its
     * position; otherwise the clickable view, or else the text itself, is clicked. If nothing
     * matches, the list items of an alert dialog (by toString) are tried, then its three buttons.
     */
    private void tap(String text) {
        for (View root : roots()) {
            View found = find(root, v -> v instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) v).getText())));
            if (found != null) {
                View target = found;
                while (!target.isClickable() && target.getParent() instanceof View && !(target.getParent() instanceof AdapterView)) {
                    target = (View) target.getParent();
                }
                if (target.getParent() instanceof AdapterView && !target.hasOnClickListeners()) {
                    AdapterView<?> list = (AdapterView<?>) target.getParent();
                    int position = list.getPositionForView(target);
                    list.performItemClick(target, position, list.getItemIdAtPosition(position));
                } else {
                    (target.isClickable() ? target : found).performClick();
                }
                return;
            }
        }
        Dialog dialog = topDialog();
        if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) { // a choice of a list dialog
            ListView choices = ((AlertDialog) dialog).getListView();
            for (int i = 0; i < choices.getAdapter().getCount(); i++) {
                if (text.equalsIgnoreCase(String.valueOf(choices.getAdapter().getItem(i)))) {
                    choices.performItemClick(choices.getAdapter().getView(i, null, choices), i, choices.getAdapter().getItemId(i));
                    return;
                }
            }
        }
        if (dialog instanceof AlertDialog) {
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null && text.equalsIgnoreCase(String.valueOf(button.getText()))) {
                    button.performClick();
                    return;
                }
            }
        }
        throw new IllegalStateException("nothing visible shows \"" + text + "\"");
    }

    private interface Match {
        boolean test(View view);
    }

    /**
     * Pre-order search of visible views only; the first match wins.
     */
    private static View find(View view, Match match) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Child 0 of the DrawerLayout is the content, so the search starts at child 1 and takes the
     * first adapter view inside a child whose gravity includes START or LEFT.
     */
    private static AdapterView<?> drawerList(View root) {
        DrawerLayout drawer = (DrawerLayout) findAny(root, v -> v instanceof DrawerLayout);
        View list = null;
        // The left drawer: a child after the content whose gravity is start (or left).
        for (int i = 1; drawer != null && list == null && i < drawer.getChildCount(); i++) {
            View child = drawer.getChildAt(i);
            int gravity = ((DrawerLayout.LayoutParams) child.getLayoutParams()).gravity;
            if ((gravity & Gravity.START) == Gravity.START || (gravity & Gravity.LEFT) == Gravity.LEFT) {
                list = findAny(child, v -> v instanceof AdapterView);
            }
        }
        if (list == null) {
            throw new IllegalStateException("this screen has no drawer list");
        }
        return (AdapterView<?>) list;
    }

    /**
     * Unlike find, this ignores visibility, so a drawer and its list are found even when they are
     * not VISIBLE.
     */
    private static View findAny(View view, Match match) {
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findAny(group.getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The row already on screen is used when the position is visible (first visible 3 and position
     * 5 give child 2), so a listener set on that row fires; otherwise a fresh row is made by the
     * adapter.
     */
    private static void clickItem(AdapterView<?> list, int position) {
        Adapter adapter = list.getAdapter();
        // The row on screen when it is shown (a row may answer taps itself), else a fresh one
        View item = position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition()
                ? list.getChildAt(position - list.getFirstVisiblePosition()) : adapter.getView(position, null, list);
        if (item.hasOnClickListeners()) {
            item.performClick();
        } else {
            list.performItemClick(item, position, adapter.getItemId(position));
        }
    }

    private void shot(String name) throws Exception {
        View decor = top().getWindow().getDecorView();
        // At least 1×1 pixel, so a window that has not been laid out yet still yields a file.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        Dialog dialog = topDialog();
        if (dialog != null) {
            // The dialog is drawn over the activity starting from the bitmap's top-left corner.
            dialog.getWindow().getDecorView().draw(new Canvas(bitmap));
        }
        // Shots are written as PNG to target/shots/NAME.png relative to the working directory.
        File dir = new File("target/shots");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("shot: " + file.getPath());
    }
}
