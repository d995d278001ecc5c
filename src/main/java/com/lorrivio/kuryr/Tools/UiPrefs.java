/*
 * Stores a button size level from 0 to 2 and maps it to a font scale factor.
 */
package com.lorrivio.kuryr.Tools;

import android.content.Context;
import android.preference.PreferenceManager;

import com.lorrivio.kuryr.Configuration.Config;

public class UiPrefs {

    public static final int SIZE_NORMAL = 0;
    public static final int SIZE_LARGE = 1;
    public static final int SIZE_EXTRA = 2;

    /**
     * Indexed by the SIZE_ level, and its length sets the valid range.
     */
    private static final float[] SCALE = {1.0f, 1.25f, 1.5f};
    public static final int DEFAULT_SIZE = SIZE_NORMAL;

    static public int getButtonSizeLevel(Context context) {
        int value = PreferenceManager.getDefaultSharedPreferences(context)
            .getInt(Config.BUTTON_SIZE_INT, DEFAULT_SIZE);
        // This range check keeps the SCALE lookup in getFontScale in bounds; level 1 gives 1.25f.
        return (value >= 0 && value < SCALE.length) ? value : DEFAULT_SIZE;
    }

    static public float getFontScale(Context context) {
        return SCALE[getButtonSizeLevel(context)];
    }

    static public void setButtonSizeLevel(Context context, int value) {
        // Out-of-range values such as 5 are saved as SIZE_NORMAL.
        if (value < 0 || value >= SCALE.length) value = DEFAULT_SIZE;
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .putInt(Config.BUTTON_SIZE_INT, value)
            .apply();
    }
}
