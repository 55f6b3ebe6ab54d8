/*
 * Relays this fragment's start, resume, pause, stop and destroy events to listeners registered
 * with AddLifecycleListener, so other objects can follow the host's lifecycle without subclassing
 * it. Each override lets the superclass handle the event first and then notifies the listeners in
 * the order they were added.
 */
package qualetec.universalmediaplayer.core;

import android.app.Fragment;

import java.util.LinkedList;
import java.util.List;

public class LifecycleFragment extends Fragment {

    /**
     * This class never removes a listener, so one added twice is notified twice for every event.
     */
    private List<CustomLifecycleCallbacks> mCallbacks = new LinkedList<>();


    /**
     * Listeners added after an event has fired are told only about later events; nothing is
     * replayed.
     */
    public void AddLifecycleListener(CustomLifecycleCallbacks listener) {
        mCallbacks.add(listener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mCallbacks != null && !mCallbacks.isEmpty()) {
            for (CustomLifecycleCallbacks cb : mCallbacks) {
                cb.onDestroyed();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mCallbacks != null && !mCallbacks.isEmpty()) {
            for (CustomLifecycleCallbacks cb : mCallbacks) {
                cb.onPaused();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mCallbacks != null && !mCallbacks.isEmpty()) {
            for (CustomLifecycleCallbacks cb : mCallbacks) {
                cb.onResumed();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mCallbacks != null && !mCallbacks.isEmpty()) {
            for (CustomLifecycleCallbacks cb : mCallbacks) {
                cb.onStarted();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mCallbacks != null && !mCallbacks.isEmpty()) {
            for (CustomLifecycleCallbacks cb : mCallbacks) {
                cb.onStopped();
            }
        }
    }
}
