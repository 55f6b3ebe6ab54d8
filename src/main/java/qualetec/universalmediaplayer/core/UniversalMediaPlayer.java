/*
 * Connects a MediaPlayerBase implementation to a native rendering library loaded when the class
 * initialises, and offers export* methods for the engine side to call. Video is decoded into a
 * Surface backed by a SurfaceTexture, whose OpenGL texture name comes from native code. Each frame
 * that arrives bumps a counter, and an Update call latches the frame and hands its transform
 * matrix back to native code. Player events are queued under a lock and drained one per
 * exportGetState call, and the value getters read that dequeued event. exportSetDataSource must
 * come before exportPlay; the surface is built on play and torn down on stop or release.
 */
package qualetec.universalmediaplayer.core;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.util.LinkedList;
import java.util.Queue;

public class UniversalMediaPlayer implements SurfaceTexture.OnFrameAvailableListener, CustomLifecycleCallbacks,
        MediaPlayerBase.OnEventListener {
    static {
        // Every native method below depends on this library; if loading fails, class
        // initialisation throws UnsatisfiedLinkError.
        System.loadLibrary("UniversalMediaPlayer");
    }

    private native int genSurfaceTexturePointer(int index);

    private native void nativeInit();

    private native void setSurfaceTextureMatrix(int index, float[] matrix);

    private native void clearMediaPlayerTexture(int index);

    private MediaPlayerBase mMediaPlayer;
    private LifecycleFragment mLifecycleFragment;
    private Activity mActivity;
    /**
     * Counts frames delivered since the last stop; exportStop resets it to 0.
     */
    private int mFramesCounter;
    private int mNativeIndex;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    /**
     * A 4x4 matrix stored as 16 floats, refilled from the SurfaceTexture on each update.
     */
    private float[] mSurfaceTransformMatrix;
    private int mSurfaceTexturePointer;
    private Uri mVideoPath;
    /**
     * Starts true, so texture updates and frame callbacks are ignored until the first successful
     * play.
     */
    private boolean mIsStopped = true;
    /**
     * The event most recently taken from the queue; the exportGetState*Value getters read it under
     * the queue's lock.
     */
    private MediaPlayerBase.PlayerState mPlayerState;
    /**
     * Filled by onEventListener and drained by exportGetState, both synchronized on this queue
     * object.
     */
    private Queue<MediaPlayerBase.PlayerState> mPlayerStates;
    private final String PLAY_IN_BACKGROUND_KEY = ":play-in-background";
    private boolean mPlayInBackground;
    /**
     * Records whether playback was running when the activity paused, so that onResumed restarts
     * only in that case.
     */
    private boolean mPlayingStateCache;

    /**
     * nativeCallHandler maps integers to these constants by ordinal, so reordering them changes
     * which number means which event.
     */
    private enum NativeCallEvents {
        Play,
        Update
    }

    public UniversalMediaPlayer(int nativeIndex, MediaPlayerBase mediaPlayer, String options) {
        nativeInit();
        mNativeIndex = nativeIndex;
        mActivity = UnityPlayer.currentActivity;
        mSurfaceTransformMatrix = new float[16];
        mPlayerStates = new LinkedList<>();
        mMediaPlayer = mediaPlayer;
        // Options are newline-separated; for example "a\n:play-in-background" yields two entries,
        // and the second one sets mPlayInBackground. A null or empty string gives an empty array
        // rather than splitting "" into one empty option.
        String[] optionsArray = (options != null && !options.isEmpty()) ? options.split("\n") : new String[0];
        for (String option : optionsArray) {
            if (option.equals(PLAY_IN_BACKGROUND_KEY)) {
                mPlayInBackground = true;
                break;
            }
        }
        mMediaPlayer.setOptions(optionsArray);
        mMediaPlayer.setOnEventListener(this);
    }

    public long exportDuration() {
        return mMediaPlayer != null ? mMediaPlayer.duration() : 0;
    }

    public int exportGetAudioTrack() {
        return mMediaPlayer != null ? mMediaPlayer.getAudioTrack() : 0;
    }

    public int exportGetAudioTrackId(int i) {
        return mMediaPlayer != null ? mMediaPlayer.getAudioTrackId(i) : 0;
    }

    public String exportGetAudioTrackName(int i) {
        return mMediaPlayer != null ? mMediaPlayer.getAudioTrackName(i) : "";
    }

    public int exportGetAudioTracksLength() {
        return mMediaPlayer != null ? mMediaPlayer.getAudioTracksLength() : 0;
    }

    public float exportGetPlaybackRate() {
        return mMediaPlayer != null ? mMediaPlayer.getPlaybackRate() : 0f;
    }

    public float exportGetPosition() {
        return mMediaPlayer != null ? mMediaPlayer.getPosition() : 0f;
    }

    public int exportGetSpuTrack() {
        return mMediaPlayer != null ? mMediaPlayer.getSpuTrack() : 0;
    }

    public int exportGetSpuTrackId(int i) {
        return mMediaPlayer != null ? mMediaPlayer.getSpuTrackId(i) : 0;
    }

    public String exportGetSpuTrackName(int i) {
        return mMediaPlayer != null ? mMediaPlayer.getSpuTrackName(i) : "";
    }

    public int exportGetSpuTracksLength() {
        if (mMediaPlayer != null) return mMediaPlayer.getSpuTracksLength();
        return 0;
    }

    /**
     * Removes one event per call. With an empty queue it returns the Empty ordinal and leaves
     * mPlayerState unchanged, so the value getters keep returning the previous event's values.
     */
    public int exportGetState() {
        synchronized (mPlayerStates) {
            if (mPlayerStates.size() > 0) {
                mPlayerState = mPlayerStates.poll();
                return mPlayerState.GetState().ordinal();
            } else return MediaPlayerBase.PlayerStates.Empty.ordinal();
        }
    }

    public long exportGetTime() {
        return mMediaPlayer != null ? mMediaPlayer.getTime() : 0;
    }

    public int exportGetVolume() {
        return mMediaPlayer != null ? mMediaPlayer.getVolume() : 0;
    }

    /**
     * Returns -1 until exportGetState has dequeued at least one event.
     */
    public float exportGetStateFloatValue() {
        synchronized (mPlayerStates) {
            return mPlayerState != null ? mPlayerState.GetFloatValue() : -1f;
        }
    }

    public long exportGetStateLongValue() {
        synchronized (mPlayerStates) {
            return mPlayerState != null ? mPlayerState.GetLongValue() : -1;
        }
    }

    public String exportGetStateStringValue() {
        synchronized (mPlayerStates) {
            return mPlayerState != null ? mPlayerState.GetStringValue() : "";
        }
    }

    public boolean exportIsPlaying() {
        return mMediaPlayer != null ? mMediaPlayer.isPlaying() : false;
    }

    public boolean exportIsReady() {
        return mMediaPlayer != null ? mMediaPlayer.isReady() : false;
    }

    public boolean exportIsReleased() {
        return mMediaPlayer != null ? mMediaPlayer.isReleased() : true;
    }

    public boolean exportIsSeekable() {
        return mMediaPlayer != null ? mMediaPlayer.isSeekable() : false;
    }

    public void exportPause() {
        mMediaPlayer.pause();
    }

    public boolean exportPlay() {
        // The lifecycle fragment is attached to the content view only once, on the first play,
        // even if no data source has been set yet.
        if (mLifecycleFragment == null) {
            ViewGroup rootView = mActivity.findViewById(android.R.id.content);
            mLifecycleFragment = new LifecycleFragment();
            FragmentTransaction fragmentTransaction = mActivity.getFragmentManager().beginTransaction();
            fragmentTransaction.add(rootView.getId(), mLifecycleFragment);
            fragmentTransaction.commit();
            mLifecycleFragment.AddLifecycleListener(this);
        }
        if (mVideoPath == null || mVideoPath.equals(Uri.EMPTY)) return false;
        // A surface is built only when none exists, so a play after a pause reuses it. After a
        // stop the texture is null, so a fresh texture name is generated and the data source is
        // set again.
        if (mSurfaceTexture == null) {
            mSurfaceTexturePointer = genSurfaceTexturePointer(mNativeIndex);
            mSurfaceTexture = getSurfaceTexture(mSurfaceTexturePointer);
            mSurface = new Surface(mSurfaceTexture);
            mMediaPlayer.setVideoSurface(mSurface);
            mMediaPlayer.setDataSource(mVideoPath);
        }
        // The flag is cleared before play starts, so early frame callbacks and updates are not
        // dropped.
        mIsStopped = false;
        mMediaPlayer.play();
        return true;
    }

    /**
     * exportStop already releases and nulls the texture and surface, so the checks below are
     * normally no-ops.
     */
    public void exportRelease() {
        exportStop();
        mMediaPlayer.release();
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }

    public void exportSetAudioTrack(int i) {
        if (mMediaPlayer != null) mMediaPlayer.setAudioTrack(i);
    }

    public void exportSetDataSource(String uri) {
        mVideoPath = Uri.parse(uri);
    }

    public void exportSetPlaybackRate(float f) {
        if (mMediaPlayer != null) mMediaPlayer.setPlaybackRate(f);
    }

    public void exportSetPosition(float f) {
        if (mMediaPlayer != null) mMediaPlayer.setPosition(f);
    }

    public void exportSetSpuTrack(int i) {
        if (mMediaPlayer != null) mMediaPlayer.setSpuTrack(i);
    }

    public boolean exportSetSubtitleFile(String subtitlePath) {
        return mMediaPlayer != null ? mMediaPlayer.setSubtitleFile(subtitlePath) : false;
    }

    public void exportSetTime(long l) {
        if (mMediaPlayer != null) mMediaPlayer.setTime(l);
    }

    public void exportSetVolume(int i) {
        if (mMediaPlayer != null) mMediaPlayer.setVolume(i);
    }

    /**
     * Synchronized on this, the same monitor held in exportUpdateSurfaceTexture and
     * nativeCallHandler, so the texture cannot be released in the middle of an update.
     */
    public synchronized void exportStop() {
        mIsStopped = true;
        mMediaPlayer.stop();
        mFramesCounter = 0;
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }

    public void exportUpdateSurfaceTexture() {
        synchronized (this) {
            // After a stop mSurfaceTexture is null; this check under the lock keeps the next lines
            // from dereferencing it.
            if (mIsStopped) return;
            // updateTexImage latches the newest frame into the texture, and the transform matrix
            // is then read for that same frame.
            mSurfaceTexture.updateTexImage();
            mSurfaceTexture.getTransformMatrix(mSurfaceTransformMatrix);
            setSurfaceTextureMatrix(mNativeIndex, mSurfaceTransformMatrix);
        }
    }

    /**
     * Runs the player's per-update hook first, then reports the frame count. A caller sees a new
     * frame when the value has grown since its last call.
     */
    public int exportVideoFramesCounter() {
        if (mMediaPlayer != null) mMediaPlayer.onUpdate();
        return mFramesCounter;
    }

    public int exportVideoHeight() {
        return mMediaPlayer != null ? mMediaPlayer.getVideoHeight() : 0;
    }

    public int exportVideoWidth() {
        return mMediaPlayer != null ? mMediaPlayer.getVideoWidth() : 0;
    }

    private SurfaceTexture getSurfaceTexture(int surfaceTexturePointer) {
        SurfaceTexture surfaceTexture = new SurfaceTexture(surfaceTexturePointer);
        surfaceTexture.setOnFrameAvailableListener(this);
        return surfaceTexture;
    }

    public void nativeCallHandler(int eventType) {
        synchronized (this) {
            // An eventType of 0 maps to Play and 1 to Update; any other value throws
            // ArrayIndexOutOfBoundsException.
            NativeCallEvents evt = NativeCallEvents.values()[eventType];
            switch (evt) {
                case Update:
                    exportUpdateSurfaceTexture();
                    break;
                case Play:
                    exportPlay();
                    break;
            }
        }
    }

    /**
     * Skips the release if the player has already been released, for example by an earlier
     * exportRelease.
     */
    @Override
    public void onDestroyed() {
        if (mMediaPlayer != null && !mMediaPlayer.isReleased()) exportRelease();
    }

    @Override
    public void onEventListener(MediaPlayerBase.PlayerStates playerState, Object data) {
        synchronized (mPlayerStates) {
            switch (playerState) {
                case Opening:
                case Prepared:
                case Playing:
                case Paused:
                case EndReached:
                case EncounteredError:
                    mPlayerStates.add(new MediaPlayerBase.PlayerState(playerState));
                    break;
                case Buffering:
                    mPlayerStates.add(new MediaPlayerBase.PlayerState(playerState, data != null ? (float) data : -1));
                    break;
                // A Stopped event is queued only while mIsStopped is true, which exportStop sets
                // before calling stop on the player.
                case Stopped:
                    if (mIsStopped)
                        mPlayerStates.add(new MediaPlayerBase.PlayerState(playerState));
                    break;
                case TimeChanged:
                    mPlayerStates.add(new MediaPlayerBase.PlayerState(playerState, data != null ? (long) data : -1));
                    break;
                case PositionChanged:
                    mPlayerStates.add(new MediaPlayerBase.PlayerState(playerState, data != null ? (float) data : -1));
                    break;
            }
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (!mIsStopped) {
            // Until the player reports that it is ready, each arriving frame is also passed to
            // onInitFrame.
            if (!mMediaPlayer.isReady()) mMediaPlayer.onInitFrame(surfaceTexture);
            mFramesCounter++;
        }
    }

    @Override
    public void onPaused() {
        if (mMediaPlayer != null && !mPlayInBackground) {
            mPlayingStateCache = mMediaPlayer.isPlaying();
            mMediaPlayer.pause();
        }
    }

    @Override
    public void onResumed() {
        if (mMediaPlayer != null && mPlayingStateCache) mMediaPlayer.play();
    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onStopped() {

    }
}
