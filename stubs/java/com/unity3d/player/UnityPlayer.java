// Stand-in for the game engine's UnityPlayer (the engine can't be had here): the current activity,
// and UnitySendMessage, which logs what it would hand to the game object's script.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", "UnitySendMessage " + gameObject + " " + method + " " + message);
    }
}
