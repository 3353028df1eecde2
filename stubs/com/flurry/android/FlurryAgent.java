/*
 * Stand-in for the Flurry analytics service, which can't be had here: the three calls
 * GuardX makes, which send nothing anywhere.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onPageView() {
    }

    public static void onEndSession(Context context) {
    }
}
