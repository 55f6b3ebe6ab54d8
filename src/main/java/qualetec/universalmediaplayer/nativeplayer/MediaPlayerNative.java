/*
 * Adapts Android's MediaPlayer to the MediaPlayerBase contract used with Unity, turning framework
 * callbacks into PlayerStates events for a single registered listener. Source and surface are
 * stored first. play() then builds the MediaPlayer through createPlayer and prepares it
 * asynchronously, and onPrepared marks it ready and starts playback. Volume and rate requested
 * before preparation are held in cache fields and applied in onPrepared. stop() releases the
 * player and resets the flags and caches so a later play() starts over. Most getters return
 * neutral values (0, 1 or "") until mIsReady is set, and track queries need API 16.
 */
package qualetec.universalmediaplayer.nativeplayer;

import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;

import qualetec.universalmediaplayer.core.MediaPlayerBase;

public class MediaPlayerNative
        implements
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayerBase
{
    /**
     * Surface and path are only read when play() creates a new player, so changing them takes
     * effect after stop() and the next play().
     */
    private Surface mSurface;
    private String mDataPath;
    private String[] mOptions;
    /**
     * Null before the first play() and after stop(). Non-null does not mean prepared; that is
     * tracked by mIsReady.
     */
    private MediaPlayer mMediaPlayer;
    private MediaPlayerBase.OnEventListener mOnEventListener;

    private boolean mIsPlaying;
    private boolean mIsReady;
    /**
     * Set by a failed source in createPlayer or by onError, and cleared only in stop(). While set,
     * play() skips prepareAsync and onCompletion sends no EndReached.
     */
    private boolean mIsError;
    private boolean mIsReleased;
    /**
     * Playback time in ms at the last PositionChanged/TimeChanged report, compared against in
     * onUpdate.
     */
    private int mPositionCache;
    /**
     * -1 means nothing is pending. While not ready, setVolume stores its value here, and
     * onPrepared applies it.
     */
    private int mVolumeCache = -1;
    /**
     * Volume as a 0..1 gain. It is kept across stop(), so getVolume still reports the last
     * setting.
     */
    private float mVolume;
    /**
     * -1 means nothing is pending. While not ready, setPlaybackRate stores its rate here on API 23
     * and later, and onPrepared applies it.
     */
    private float mRateCache = -1;

    /**
     * Index into the full getTrackInfo array of all track types, not an ordinal among audio
     * tracks. -1 means not yet looked up or none found.
     */
    private int mAudioTrackId = -1;
    private int mSpuTrackId = -1;

    @Override
    public long duration() {
        return mIsReady ? mMediaPlayer.getDuration() : 0;
    }

    /**
     * Returns the cached selection or, on first use, the index of the first audio track in the
     * full track list. Stays -1 before preparation, below API 16, or when no audio track exists.
     */
    @Override
    public int getAudioTrack() {
        if (mAudioTrackId < 0
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
            && mIsReady)
        {
            MediaPlayer.TrackInfo[] trackInfo = mMediaPlayer.getTrackInfo();
            int infoIndex = 0;

            for (MediaPlayer.TrackInfo track : trackInfo) {
                if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    mAudioTrackId = infoIndex;
                    break;
                }
                infoIndex++;
            }
        }
        return mAudioTrackId;
    }

    /**
     * Maps the index-th audio track to its position in the full track list. With tracks [video,
     * audio, timedtext, audio], index 1 gives 3, and index 5 gives 4, the total count. Returns 0
     * when not ready or below API 16.
     */
    @Override
    public int getAudioTrackId(int index) {
        int result = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mIsReady)
        {
            MediaPlayer.TrackInfo[] trackInfo = mMediaPlayer.getTrackInfo();
            int currentIndex = 0;
            int trackIndex = 0;

            for (MediaPlayer.TrackInfo track : trackInfo) {
                if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    if (index == currentIndex) { return trackIndex; }
                    currentIndex++;
                }
                trackIndex++;
            }
            // Not found: report the total track count
            result = trackIndex;
        }
        return result;
    }

    /**
     * Returns the language of the index-th audio track, or "" when not ready, below API 16, or
     * when index is out of range. The loop runs to the end rather than stopping at the match.
     */
    @Override
    public String getAudioTrackName(int index) {
        String result = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mIsReady) {
            MediaPlayer.TrackInfo[] trackInfo = mMediaPlayer.getTrackInfo();
            int currentIndex = 0;
            for (MediaPlayer.TrackInfo track : trackInfo) {
                if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    if (index == currentIndex) { result = track.getLanguage(); }
                    currentIndex++;
                }
            }
        }
        return result;
    }

    @Override
    public int getAudioTracksLength() {
        int result = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mIsReady)
        {
            MediaPlayer.TrackInfo[] trackInfo = mMediaPlayer.getTrackInfo();
            for (MediaPlayer.TrackInfo track : trackInfo) {
                if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    result++;
                }
            }
        }
        return result;
    }

    /**
     * Below API 23 or before preparation, the reported rate is always 1.
     */
    @Override
    public float getPlaybackRate() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !mIsReady) ? 1 : mMediaPlayer.getPlaybackParams().getSpeed();
    }

    @Override
    public Object getPlayer() { return this; }

    /**
     * Fraction of the duration played; for example, 30000 ms of 120000 ms gives 0.25.
     */
    @Override
    public float getPosition() {
        return mIsReady ? (float) mMediaPlayer.getCurrentPosition() / mMediaPlayer.getDuration() : 0;
    }

    /**
     * Same lookup as getAudioTrack, but for timed-text tracks.
     */
    @Override
    public int getSpuTrack() {
        if (mSpuTrackId < 0
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
            && mIsReady)
        {
            MediaPlayer.TrackInfo[] trackInfo = mMediaPlayer.getTrackInfo();
            int infoIndex = 0;

            for (MediaPlayer.TrackInfo track : trackInfo) {
                if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    mSpuTrackId = infoIndex;
                    break;
                }
                infoIndex++;
            }
        }
        return mSpuTrackId;
    }

    /**
     * Same mapping as getAudioTrackId, counted over timed-text tracks.
     */
    @Override
    public int getSpuTrackId(int index) {
        int result = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mIsReady) {
            MediaPlayer.TrackInfo[] trackInfo = mMediaPlayer.getTrackInfo();
            int currentIndex = 0;
            int trackIndex = 0;

            for (MediaPlayer.TrackInfo track : trackInfo) {
                if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    if (index == currentIndex) { return trackIndex; }
                    currentIndex++;
                }
                trackIndex++;
            }
            // Not found: report the total track count
            result = trackIndex;
        }
        return result;
    }

    @Override
    public String getSpuTrackName(int index) {
        String result = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mIsReady) {
            MediaPlayer.TrackInfo[] trackInfo = mMediaPlayer.getTrackInfo();
            int currentIndex = 0;
            for (MediaPlayer.TrackInfo track : trackInfo) {
                if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    if (index == currentIndex) { result = track.getLanguage(); }
                    currentIndex++;
                }
            }
        }
        return result;
    }

    @Override
    public int getSpuTracksLength() {
        int result = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mIsReady) {
            MediaPlayer.TrackInfo[] trackInfo = mMediaPlayer.getTrackInfo();
            for (MediaPlayer.TrackInfo track : trackInfo) {
                if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    result++;
                }
            }
        }
        return result;
    }

    @Override
    public long getTime() {
        return mIsReady ? mMediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public int getVideoHeight() {
        return  mIsReady ? mMediaPlayer.getVideoHeight() : 0;
    }

    @Override
    public int getVideoWidth() {
        return mIsReady ? mMediaPlayer.getVideoWidth() : 0;
    }

    /**
     * Converts the 0..1 gain back to the 0..100 scale; for example, 0.5 gives 50.
     */
    @Override
    public int getVolume() {
        return (int)(mVolume * 100);
    }

    @Override
    public boolean isPlaying() {
        return mIsPlaying;
    }
    @Override
    public boolean isReady() {
        return mIsReady;
    }
    @Override
    public boolean isReleased() {
        return mIsReleased;
    }
    /**
     * Always reports true, whatever the source.
     */
    @Override
    public boolean isSeekable() { return true; }

    /**
     * The buffer fill percent is forwarded as the float value of a Buffering event.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (mOnEventListener != null) {
            mOnEventListener.onEventListener(MediaPlayerBase.PlayerStates.Buffering, (float)percent);
        }
    }

    /**
     * The end event is sent only for a prepared player that has not hit an error, so an error
     * followed by completion reports just the error.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        mIsPlaying = false;
        if (mIsReady
            && mOnEventListener != null
            && mIsError == false)
        {
            mOnEventListener.onEventListener(MediaPlayerBase.PlayerStates.EndReached, null);
        }
    }

    /**
     * Errors with code -38 only set mIsError and send no event. Returning false tells MediaPlayer
     * the error was not handled, so it then calls onCompletion, which sees mIsError and sends
     * nothing more.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mMediaPlayer != null
            && mOnEventListener != null
            && what != -38)
        {
            mOnEventListener.onEventListener(MediaPlayerBase.PlayerStates.EncounteredError, null);
        }
        mIsError = true;
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) { return false; }

    @Override
    public void onInitFrame(SurfaceTexture surfaceTexture) {    }

    /**
     * Preparation leads straight to playback. mIsReady is set first so the cached setVolume and
     * setPlaybackRate calls reach the player instead of being cached again.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mIsReady = true;
        mIsPlaying = true;
        if (mVolumeCache >= 0) { setVolume(mVolumeCache); mVolumeCache = -1; }
        if (mRateCache >= 0) { setPlaybackRate(mRateCache); mRateCache = -1; }
        mMediaPlayer.start();
        // Sets the baseline for onUpdate, so the first report waits until playback has moved.
        mPositionCache = mMediaPlayer.getCurrentPosition();
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {

    }

    /**
     * Meant to be polled. It reports only when playback time has moved more than 265 ms from the
     * last report: 1000 then 1300 ms fires, 1000 then 1200 ms does not. Backward seeks count too,
     * since the absolute difference is used.
     */
    @Override
    public void onUpdate() {
        if (mIsReady
                && Math.abs(mMediaPlayer.getCurrentPosition() - mPositionCache) > 265)
        {
            if (mOnEventListener != null) {
                mOnEventListener.onEventListener(MediaPlayerBase.PlayerStates.PositionChanged, this.getPosition());
                mOnEventListener.onEventListener(MediaPlayerBase.PlayerStates.TimeChanged, this.getTime());
            }
            mPositionCache = mMediaPlayer.getCurrentPosition();
        }
    }

    /**
     * Does nothing unless playing, so Paused is not sent twice.
     */
    @Override
    public void pause() {
        if (mIsPlaying) {
            mMediaPlayer.pause();
            mIsPlaying = false;
            if (mOnEventListener != null) {
                mOnEventListener.onEventListener(MediaPlayerBase.PlayerStates.Paused, null);
            }
        }
    }

    /**
     * The first call builds and prepares the player. Later calls resume playback only once it is
     * prepared, and calls made while preparation is pending do nothing. Always returns true, even
     * when the source fails.
     */
    @Override
    public boolean play() {
        if (mMediaPlayer == null) {
            this.mMediaPlayer = createPlayer(mSurface, mDataPath);
            if (!mIsError) this.mMediaPlayer.prepareAsync();

            if (mOnEventListener != null) {
                mOnEventListener.onEventListener(MediaPlayerBase.PlayerStates.Opening, null);
            }
            // A source that could not be set is reported as prepareAsync would report it.
            if (mIsError) onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_IO, 0);
        }
        else if (mIsReady) {
            // Before preparation onPrepared starts playback itself.
            mMediaPlayer.start();
            mIsPlaying = true;
        }
        return true;
    }

    /**
     * stop() sends Stopped before the released flag is set, and nothing in this class clears
     * mIsReleased.
     */
    @Override
    public void release() {
        stop();
        mIsReleased = true;
    }

    /**
     * index is a position in the full track list, as returned by getAudioTrackId, not an audio
     * ordinal.
     */
    @Override
    public void setAudioTrack(int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && mIsReady
                && index < mMediaPlayer.getTrackInfo().length)
        {
            mMediaPlayer.selectTrack(index);
            mAudioTrackId = index;
        }
    }

    @Override
    public void setDataSource(Uri uri) {
        mDataPath = uri.toString();
    }

    @Override
    public void setOnEventListener(MediaPlayerBase.OnEventListener eventListener) {
        mOnEventListener = eventListener;
    }

    @Override
    public void setOptions(String[] options) {
        mOptions = options;
    }

    /**
     * Below API 23 the rate is ignored. Before preparation only the last requested rate is kept.
     */
    @Override
    public void setPlaybackRate(float rate) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mIsReady)
                this.mMediaPlayer.setPlaybackParams(this.mMediaPlayer.getPlaybackParams().setSpeed(rate));
            else
                mRateCache = rate;
        }
    }

    /**
     * value is a 0..1 fraction; for example, 0.25 of 120000 ms seeks to 30000 ms. It is ignored
     * before preparation.
     */
    @Override
    public void setPosition(float value) {
        if (mIsReady) {
            int pos = (int)(value * mMediaPlayer.getDuration());
            mMediaPlayer.seekTo(pos);
        }
    }

    /**
     * index is a position in the full track list, as returned by getSpuTrackId.
     */
    @Override
    public void setSpuTrack(int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && mIsReady
                && index < mMediaPlayer.getTrackInfo().length)
        {
            mMediaPlayer.selectTrack(index);
            mSpuTrackId = index;
        }
    }

    /**
     * Adds a SubRip timed-text source to the current player. Returns true only when it was added
     * on API 16 or later, and false after an IOException or on older systems.
     */
    @Override
    public boolean setSubtitleFile(String url) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mMediaPlayer.addTimedTextSource(url, MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
                return true;
            }
        }
        catch (IOException e) {
            Log.e("Unity", "Native player subtitle file error: " + e.toString());
        }
        return false;
    }

    /**
     * value is in ms and is narrowed to int for seekTo. It is ignored before preparation.
     */
    @Override
    public void setTime(long value) {
        if (mIsReady) {
            mMediaPlayer.seekTo((int)value);
        }
    }

    @Override
    public void setVideoSurface(Surface surface) {
        mSurface = surface;
    }

    /**
     * value is on a 0..100 scale and is applied as the same gain to both channels; for example, 50
     * becomes 0.5f.
     */
    @Override
    public void setVolume(int value) {
        mVolume = value / 100.0f;
        if (mIsReady) {
            mMediaPlayer.setVolume(mVolume, mVolume);
        }
        else {
            mVolumeCache = value;
        }
    }

    /**
     * Also runs when no player exists, and Stopped is sent on every call. Track ids and pending
     * caches are reset so the next source starts fresh.
     */
    @Override
    public void stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        mIsPlaying = false;
        mIsReady = false;
        mIsError = false;
        mAudioTrackId = -1;
        mSpuTrackId = -1;

        mVolumeCache = -1;
        mRateCache = -1;

        if (mOnEventListener != null) {
            mOnEventListener.onEventListener(MediaPlayerBase.PlayerStates.Stopped, null);
        }
    }

    private MediaPlayer createPlayer(Surface surface, String path) {
        MediaPlayer player = new MediaPlayer();

        player.setOnBufferingUpdateListener(this);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnSeekCompleteListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);

        player.setSurface(surface);

        AssetFileDescriptor afd = null;
        if (path.startsWith("file")) {
            path = path.replace("file:///", "");
            File localFile = new File(path);

            Log.d("Unity", "create player file: " + localFile.exists());

            // Fall back to the APK assets when no such file exists on disk
            if (!localFile.exists()) {
                try {
                    afd = UnityPlayer.currentActivity.getAssets().openFd(path);
                    Log.d("Unity", "create player afd: " + afd);
                }
                catch (IOException e) {
                    Log.d("Unity", "Assets File Descriptor error: " + e.toString());
                }
            }
        }

        try {
            if (afd == null)
                player.setDataSource(path);
            else {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor is closed only after setDataSource has used it.
                afd.close();
            }
        }
        catch (IOException e) {
            // The player is returned even when setting the source failed; play() reports the error.
            Log.e("Unity", "Native player path error: " + e.toString());
            mIsError = true;
        }

        return player;
    }

}
