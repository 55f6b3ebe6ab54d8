/*
 * Extends Robolectric's MediaPlayer shadow with a track list shared by every player through a
 * static field, a recorded track selection, stored playback params and a fixed 640 by 360 video
 * size. Tests fill tracks before playback, then read selectedTrack from the shadow to see which
 * index the player passed to the device. Playback params start at speed 1 and keep whatever object
 * was last set.
 */
package qualetec.universalmediaplayer.core;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The device's part that Robolectric's MediaPlayer lacks: tracks, their selection, playback params and the video size. */
@Implements(MediaPlayer.class)
public class ShadowDeviceMediaPlayer extends ShadowMediaPlayer {

    static MediaPlayer.TrackInfo[] tracks;
    /**
     * Stays -1 until selectTrack reaches this player, so -1 shows that no selection was made.
     */
    int selectedTrack = -1;
    private PlaybackParams params = new PlaybackParams().setSpeed(1f);

    static MediaPlayer.TrackInfo track(int type, String language) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_LANGUAGE, language);
        // TrackInfo's constructor isn't accessible to test code, so it is called through
        // reflection with the type and a format that carries only the language.
        return ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class, from(int.class, type), from(MediaFormat.class, format));
    }

    @Implementation
    protected MediaPlayer.TrackInfo[] getTrackInfo() {
        return tracks;
    }

    @Implementation
    protected void selectTrack(int index) {
        selectedTrack = index;
    }

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return params;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        this.params = params;
    }

    @Implementation
    @Override
    protected int getVideoWidth() {
        return 640;
    }

    @Implementation
    @Override
    protected int getVideoHeight() {
        return 360;
    }
}
