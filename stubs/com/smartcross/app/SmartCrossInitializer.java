/*
 * A stand-in for the SmartCross cross-promotion SDK, which no package registry serves. It sets up
 * nothing: the app starts without cross-promotion.
 */
package com.smartcross.app;

import android.content.Context;

public class SmartCrossInitializer {

    public static void init(Context context) {
    }
}
