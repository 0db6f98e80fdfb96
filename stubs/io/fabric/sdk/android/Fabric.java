package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric SDK of the crash-reporting service, which no reachable registry serves.
 * It starts nothing, reports nowhere and sends nothing.
 */
public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
