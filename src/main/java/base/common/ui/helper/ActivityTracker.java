/*
 * Keeps a static list of activities and one current activity, which change only through add,
 * setCurrent and remove.
 */
package base.common.ui.helper;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The live activities and the current one.
 */
public class ActivityTracker {

    /**
     * ArrayList keeps duplicates, so an activity added twice needs two removes before it leaves
     * the list.
     */
    private static final List<Activity> activities = new ArrayList<>();

    private static Activity current;

    public static void add(Activity activity) {
        activities.add(activity);
    }

    public static void setCurrent(Activity activity) {
        current = activity;
    }

    public static void remove(Activity activity) {
        activities.remove(activity);
        // Clears current only when the removed activity is the current one; removing any other
        // activity leaves current as it was.
        if (current == activity) {
            current = null;
        }
    }
}
