// Stand-in for the analytics SDK's Media class, which is not part of this build. It has only the
// members the app calls, logs each call and sends nothing.
package com.adobe.mobile;

import android.util.Log;

public final class Media {
    private Media() {
    }

    public static MediaSettings settingsWith(String name, double length, String playerName, String playerId) {
        return new MediaSettings(name, length, playerName, playerId);
    }

    public static void open(MediaSettings settings) {
        Log.d(Analytics.TAG, "Media.open " + settings);
    }

    public static void play(String name, double offset) {
        Log.d(Analytics.TAG, "Media.play " + name + " at " + offset);
    }

    public static void stop(String name, double offset) {
        Log.d(Analytics.TAG, "Media.stop " + name + " at " + offset);
    }

    public static void close(String name) {
        Log.d(Analytics.TAG, "Media.close " + name);
    }
}
