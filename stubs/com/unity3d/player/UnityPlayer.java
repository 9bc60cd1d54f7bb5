/*
 * UnitySendMessage in this stub only logs under tag "Unity", while Unity's own method calls the
 * named method on that GameObject.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

// Stand-in for Unity's player, which hosts the plug-in and is not rebuilt here. It holds only
// what CredentialAutofill reaches by reflection, and hands each message on by logging it (tag
// "Unity"). Compiled for the tests and the example only: in a Unity build, Unity's own class is
// there.
public final class UnityPlayer {

    public static Activity currentActivity;
    public static Context currentContext;

    private UnityPlayer() {
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
