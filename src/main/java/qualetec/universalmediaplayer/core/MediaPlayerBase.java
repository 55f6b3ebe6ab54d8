/*
 * Defines the contract for a media playback backend: setting a source and output surface,
 * transport control, seeking by position or time, audio and subtitle track selection, volume and
 * rate, and release. Listeners set through setOnEventListener receive a PlayerStates value with an
 * untyped object. PlayerState pairs one state with at most one typed value.
 */
package qualetec.universalmediaplayer.core;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;

public interface MediaPlayerBase {

    /**
     * Has no setters, and each constructor fills only one of the float, long or string slots,
     * setting the others to sentinels. Callers must therefore know from the state which getter
     * means something. For example, new PlayerState(PlayerStates.TimeChanged, 1500L) gives
     * GetLongValue 1500 and GetFloatValue -1.0.
     */
    public static class PlayerState
    {
        private PlayerStates mState;
        private float mValueFloat;
        private long mValueLong;
        private String mValueString;

        /**
         * With no value, the float and long slots hold -1, so a real reading of -1 cannot be told
         * apart from "no value".
         */
        public PlayerState(PlayerStates iState)
        {
            mState = iState;
            mValueFloat = -1.0f;
            mValueLong = -1;
            mValueString = "";
        }

        public PlayerState(PlayerStates iState, float value)
        {
            mState = iState;
            mValueFloat = value;
            mValueLong = -1;
            mValueString = "";
        }

        /**
         * Overloads are chosen by static type. An int literal such as 5 selects this long
         * constructor over the float one, and a double literal matches none of them without an f
         * suffix.
         */
        public PlayerState(PlayerStates iState, long value)
        {
            mState = iState;
            mValueFloat = -1.0f;
            mValueLong = value;
            mValueString = "";
        }

        public PlayerState(PlayerStates iState, String value)
        {
            mState = iState;
            mValueFloat = -1.0f;
            mValueLong = -1;
            mValueString = value;
        }

        public float GetFloatValue() { return mValueFloat; }

        public long GetLongValue() { return mValueLong; }

        public PlayerStates GetState() { return mState; }

        public String GetStringValue() { return mValueString; }
    }

    public static enum PlayerStates
    {
        Empty,
        Opening,
        Buffering,
        Prepared,
        Playing,
        Paused,
        Stopped,
        EndReached,
        EncounteredError,
        TimeChanged,
        PositionChanged,
        SnapshotTaken
    };

    /**
     * Nothing here ties a particular payload type to a particular state; that pairing is up to
     * each implementation.
     */
    interface OnEventListener {
        void onEventListener(PlayerStates iState, Object object);
    }

    void setDataSource(Uri uri);
    void setVideoSurface(Surface surface);
    void setOptions(String[] options);

    Object getPlayer();

    /**
     * Is this media player ready to play media
     * @return True when ready to play
     */
    boolean isReady();

    /**
     * Is this media player playing media
     * @return True if playing
     */
    boolean isPlaying();

    boolean play();
    void stop();
    void pause();
    void setPosition(float posAsPercent);
    float getPosition();
    void setTime(long time);
    long getTime();
    long duration();
    void release();
    boolean isReleased();
    boolean isSeekable();
    void setOnEventListener(OnEventListener iOnEventListener);
    int getVideoWidth();
    int getVideoHeight();
    int getVolume();
    void setVolume(int volume);
    float getPlaybackRate();
    void setPlaybackRate(float speed);
    void onUpdate();
    void onInitFrame(SurfaceTexture surfaceTexture);
    int getSpuTrack();
    boolean setSubtitleFile(String path);

    /**
     * Subtitle name and id lookups take an index bounded by getSpuTracksLength. setSpuTrack and
     * getSpuTrack use a separate track number, so indices and track values should not be assumed
     * interchangeable.
     */
    int getSpuTracksLength();
    String getSpuTrackName(int index);
    int getSpuTrackId(int index);
    void setSpuTrack(int track);

    int getAudioTrack();

    /**
     * Audio tracks follow the same pattern as subtitle tracks: a count, name and id lookups by
     * index, and separate getters and setters for the current track.
     */
    int getAudioTracksLength();
    String getAudioTrackName(int index);
    int getAudioTrackId(int index);
    void setAudioTrack(int track);
}
