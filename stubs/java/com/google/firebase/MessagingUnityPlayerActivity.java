// Stand-in for Firebase Messaging's engine activity (its Unity artifact isn't on Maven Central):
// the engine's activity with no messaging.
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
