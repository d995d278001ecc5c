/*
 * Keeps the chosen day or night theme in a static field and applies the matching style to
 * activities.
 */
package com.lorrivio.kuryr.Tools;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.lorrivio.kuryr.R;

public class ThemeUtils {

    public static final int DAY = 0;
    public static final int NIGHT = 1;
    /**
     * Held only in memory, so it survives recreate() but goes back to DAY when the process
     * restarts.
     */
    private static int cTheme;

    public static void changeToTheme(Activity activity, int theme) {
        cTheme = theme;
        onActivityCreateSetTheme(activity);

        activity.recreate();
    }

    public static void onActivityCreateSetTheme(Activity activity) {
        switch (cTheme) {
            // Any value other than NIGHT gets the day style.
            default:
            case DAY:
                activity.setTheme(R.style.AppTheme);
                break;
            case NIGHT:
                activity.setTheme(R.style.AppTheme_Night);
                break;
        }
    }

    public static void recursiveLoopChildren(ViewGroup parent) {
        // Walks children from last to first, re-applying each nested group's layout params before
        // descending into it.
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            final View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                parent.updateViewLayout(child, child.getLayoutParams());
                recursiveLoopChildren((ViewGroup) child);
            } else if (child instanceof View) {
            }
        }
    }
}
