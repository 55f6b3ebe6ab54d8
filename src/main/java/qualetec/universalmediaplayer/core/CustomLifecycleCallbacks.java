/*
 * Declares five no-argument hooks, one for each lifecycle event.
 */
package qualetec.universalmediaplayer.core;

public interface CustomLifecycleCallbacks {
    void onDestroyed();
    void onPaused();
    void onResumed();
    void onStarted();
    void onStopped();
}
