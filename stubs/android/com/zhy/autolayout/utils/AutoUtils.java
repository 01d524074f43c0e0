package com.zhy.autolayout.utils;

import android.content.res.Resources;

/**
 * Stand-in for the AutoLayout library's AutoUtils, which no package registry serves here: scales a
 * size given on the design width to the current screen width.
 */
public class AutoUtils {
    /** The screen width, in design units, that the app's sizes are given on (a 1920 px wide TV screen). */
    private static final int DESIGN_WIDTH = 1920;

    public static int getPercentWidthSize(int designSize) {
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        return (int) ((long) designSize * screenWidth / DESIGN_WIDTH);
    }
}
