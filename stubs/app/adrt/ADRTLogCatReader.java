package adrt;

import android.content.Context;

/**
 * Stand-in for the AIDE IDE's log hook, a host program that is not here: PushLinkSetup calls it
 * first thing, and outside the IDE it has nothing to hand the log to, so it does nothing.
 */
public class ADRTLogCatReader {

    public static void onContext(Context context, String ideProcessName) {
    }
}
