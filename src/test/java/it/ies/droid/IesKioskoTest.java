package it.ies.droid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import it.ies.droid.components.dynamicgrid.DynamicGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Kiosk home (J9): only the allowed installed apps are in the grid; a click launches one; a long
 * press and a drag reorder them, and the grid keeps the new order.
 */
@RunWith(RobolectricTestRunner.class)
public class IesKioskoTest {

    /**
     * Adds a MAIN/LAUNCHER activity named "<pkg>.Main" so the package resolves for a launcher
     * intent, not just as an installed package.
     */
    private static void installLaunchable(String pkg, String label) {
        IesKioskoSettingsTest.install(pkg, label);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
    }

    /**
     * Measures and lays out at the grid's current size so the children match the adapter's current
     * order. Labels are returned in on-screen order.
     */
    private static List<String> shown(DynamicGridView grid) {
        grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
        grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.textAppName)).getText().toString());
        return names;
    }

    /**
     * Touches the centre of the cell in grid coordinates. The event is recycled once dispatched.
     */
    private static void touch(DynamicGridView grid, int action, View cell) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action,
                cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f, 0);
        grid.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Reads the package of the intent the click started, which also takes that intent off the
     * queue.
     */
    private static String launchedBy(IesKiosko activity, DynamicGridView grid, int position) {
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        return shadowOf(activity).getNextStartedActivity().getPackage();
    }

    @Test
    public void gridShowsAllowedAppsLaunchesAndReorders() {
        installLaunchable("it.ies.alfa", "Alfa");
        installLaunchable("com.other.beta", "Beta");
        installLaunchable("com.other.gamma", "Gamma");
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences(ctx.getString(R.string.user_data), Context.MODE_PRIVATE).edit()
                .putStringSet("KIOSKO_IES_ALLOWED", new HashSet<>(Arrays.asList("it.ies.alfa")))
                .putStringSet("KIOSKO_OTHER_ALLOWED", new HashSet<>(Arrays.asList("com.other.beta")))
                .commit();

        IesKiosko activity = Robolectric.buildActivity(IesKiosko.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DynamicGridView grid = activity.findViewById(R.id.appGridView);

        List<String> before = shown(grid);
        // Gamma is launchable but in neither allowed set, so it is left out. Order is not fixed
        // yet, so the labels are compared as a set.
        assertEquals(new HashSet<>(Arrays.asList("Alfa", "Beta")), new HashSet<>(before));
        // Records which package each position launches before the drag, for comparison after it.
        String first = launchedBy(activity, grid, 0);
        String second = launchedBy(activity, grid, 1);

        // long press on the first cell, drag it onto the second, lift
        View cell0 = grid.getChildAt(0);
        View cell1 = grid.getChildAt(1);
        touch(grid, MotionEvent.ACTION_DOWN, cell0);
        // Waiting past the long-press timeout, plus a margin, puts the grid in drag mode before
        // the move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 500));
        touch(grid, MotionEvent.ACTION_MOVE, cell1);
        touch(grid, MotionEvent.ACTION_UP, cell1);
        shadowOf(Looper.getMainLooper()).idle();

        // Dragging the first cell onto the second swaps the two, and the launches follow the new
        // order.
        assertEquals(Arrays.asList(before.get(1), before.get(0)), shown(grid));
        assertEquals(second, launchedBy(activity, grid, 0));
        assertEquals(first, launchedBy(activity, grid, 1));
    }
}
