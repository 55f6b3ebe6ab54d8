/*
 * Tests UniversalMediaPlayer's export methods with the game activity running and Robolectric's
 * MediaPlayer, extended by ShadowDeviceMediaPlayer, acting as the device decoder. Each test starts
 * from a fresh player, a 10 s clip that prepares in 100 ms, four tracks, and invalid-state calls
 * emulated as on a device. Simulated time advances only when the main looper is idled, and queued
 * events are read one at a time through exportGetState. The tests fix the event order, when
 * position and time events fire, how settings made before preparation are applied or dropped, how
 * track ids map to list indexes, and how the activity's lifecycle reaches the player.
 */
package qualetec.universalmediaplayer.core;

import static android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO;
import static android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT;
import static android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import qualetec.universalmediaplayer.core.MediaPlayerBase.PlayerStates;
import qualetec.universalmediaplayer.nativeplayer.MediaPlayerNative;
import tw.com.beltetia.paymentsdk.unity.MyCardSDK;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceMediaPlayer.class)
public class UniversalMediaPlayerTest {

    /**
     * Registered with a 10 000 ms duration and a 100 ms preparation delay, so the times and
     * fractions asserted below follow from these two numbers.
     */
    private static final String MEDIA = "/sdcard/Movies/clip.mp4";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<MyCardSDK> game;
    private UniversalMediaPlayer player;
    private MediaPlayerNative nativePlayer;
    private String[] playerOptions;
    private MediaPlayer device;

    @Before
    public void openGame() {
        game = Robolectric.buildActivity(MyCardSDK.class).setup();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA), new ShadowMediaPlayer.MediaInfo(10000, 100));
        // Keeps the most recently created MediaPlayer, so device() and shadowOf(device) always
        // refer to the player now in use.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            device = mediaPlayer;
            // as a device does: a call in the wrong state throws or turns into error -38
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });
        // Device indexes 0 to 3 are video, audio eng, timed text fre and audio jpn. Audio list
        // entries 0 and 1 therefore have ids 1 and 3, and subtitle list entry 0 has id 2.
        ShadowDeviceMediaPlayer.tracks = new MediaPlayer.TrackInfo[] {
                ShadowDeviceMediaPlayer.track(MEDIA_TRACK_TYPE_VIDEO, "und"),
                ShadowDeviceMediaPlayer.track(MEDIA_TRACK_TYPE_AUDIO, "eng"),
                ShadowDeviceMediaPlayer.track(MEDIA_TRACK_TYPE_TIMEDTEXT, "fre"),
                ShadowDeviceMediaPlayer.track(MEDIA_TRACK_TYPE_AUDIO, "jpn") };
        player = create("");
    }

    /**
     * The subclass records the options after splitting, before passing them on, so a test can
     * check the split.
     */
    private UniversalMediaPlayer create(String options) {
        nativePlayer = new MediaPlayerNative() {
            @Override
            public void setOptions(String[] options) {
                playerOptions = options;
                super.setOptions(options);
            }
        };
        return new UniversalMediaPlayer(0, nativePlayer, options);
    }

    private void play() {
        player.exportSetDataSource(MEDIA);
        // The 100 ms idle covers the preparation delay, so after play() the device player has
        // started.
        assertTrue(player.exportPlay());
        idle(100);
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ShadowDeviceMediaPlayer device() {
        // The extracted shadow is a ShadowDeviceMediaPlayer because @Config registers that class
        // for MediaPlayer.
        return Shadow.extract(device);
    }

    private List<PlayerStates> events() {
        List<PlayerStates> events = new ArrayList<>();
        // Each exportGetState call removes one event, so calling this also empties the queue for
        // the assertions that follow.
        for (int state; (state = player.exportGetState()) != PlayerStates.Empty.ordinal(); ) {
            events.add(PlayerStates.values()[state]);
        }
        return events;
    }

    @Test
    public void optionsAreSplitOnNewlinesAndTheBackgroundKeyKeepsPlaying() {
        // Options are split on "\n"; with :play-in-background present, pausing the activity
        // doesn't stop playback.
        player = create("a\n:play-in-background\nb");
        assertArrayEquals(new String[] {"a", ":play-in-background", "b"}, playerOptions);
        play();
        game.pause();
        assertTrue(player.exportIsPlaying());
    }

    @Test
    public void playOpensTheFileAndStartsIt() {
        play();
        assertTrue(player.exportIsReady());
        assertTrue(player.exportIsPlaying());
        assertEquals(ShadowMediaPlayer.State.STARTED, device().getState());
        idle(1000);
        // Idling 1000 ms after the start advances playback by exactly 1000 ms, and the reported
        // time matches.
        assertEquals(1000, player.exportGetTime());
    }

    @Test
    public void playAgainBeforePreparationIsNoError() {
        // A second play while the first is still preparing must not turn into an error. The 10 s
        // idle then plays the clip to its end.
        player.exportSetDataSource(MEDIA);
        player.exportPlay();
        play();
        idle(10000);
        assertTrue(events().contains(PlayerStates.EndReached));
    }

    @Test
    public void aSourceThatCannotBeOpenedIsAnError() {
        // Makes setDataSource throw for this path. exportPlay still returns true because the
        // failure arrives as an event, and the second play adds no event after it.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/missing.mp4"), new IOException("missing"));
        player.exportSetDataSource("/sdcard/missing.mp4");
        assertTrue(player.exportPlay());
        player.exportPlay();
        assertEquals(Arrays.asList(PlayerStates.Opening, PlayerStates.EncounteredError), events());
        assertFalse(player.exportIsPlaying());
    }

    @Test
    public void playIsFalseWithNoOrAnEmptyPath() {
        // With no source or an empty path, play returns false before any MediaPlayer is created,
        // so device stays null.
        assertFalse(player.exportPlay());
        player.exportSetDataSource("");
        assertFalse(player.exportPlay());
        assertNull(device);
    }

    @Test
    public void pauseStopAndRelease() {
        play();
        player.exportPause();
        assertFalse(player.exportIsPlaying());
        assertEquals(ShadowMediaPlayer.State.PAUSED, device().getState());
        player.exportPlay();
        assertTrue(player.exportIsPlaying());
        // exportStop leaves the device player in END state, yet exportIsReleased stays false until
        // exportRelease is called.
        player.exportStop();
        assertFalse(player.exportIsReady());
        assertEquals(ShadowMediaPlayer.State.END, device().getState());
        assertFalse(player.exportIsReleased());
        player.exportRelease();
        assertTrue(player.exportIsReleased());
    }

    @Test
    public void eventsAreQueuedInOrder() {
        // After the 300 ms idle, exportVideoFramesCounter queues position and time between Opening
        // and the pause; no Prepared or Playing event comes from the device here.
        play();
        idle(300);
        player.exportVideoFramesCounter();
        player.exportPause();
        player.exportStop();
        assertEquals(Arrays.asList(PlayerStates.Opening, PlayerStates.PositionChanged, PlayerStates.TimeChanged,
                PlayerStates.Paused, PlayerStates.Stopped), events());
        // Events passed to onEventListener are queued as given, in call order.
        player.onEventListener(PlayerStates.Prepared, null);
        player.onEventListener(PlayerStates.Playing, null);
        assertEquals(Arrays.asList(PlayerStates.Prepared, PlayerStates.Playing), events());
    }

    @Test
    public void stopWaitsWhileTheRenderThreadUpdatesTheTexture() throws Exception {
        play();
        // The test holds the player's monitor, so the stop thread has to wait for it; playback
        // continues until the lock is released, which shows that exportStop synchronizes on the
        // player.
        Thread stop = new Thread(player::exportStop);
        synchronized (player) { // as exportUpdateSurfaceTexture holds it
            stop.start();
            while (stop.isAlive() && stop.getState() != Thread.State.BLOCKED) Thread.sleep(1);
            assertTrue(player.exportIsPlaying());
        }
        stop.join();
        assertFalse(player.exportIsPlaying());
    }

    @Test
    public void eventValuesAreKeptUntilTheNextEvent() {
        play();
        // Drains Opening so that only the events caused below are checked.
        events();
        // Calls the native player's buffering listener directly with 42 percent, as the device
        // would.
        nativePlayer.onBufferingUpdate(device, 42);
        assertEquals(PlayerStates.Buffering.ordinal(), player.exportGetState());
        assertEquals(42f, player.exportGetStateFloatValue(), 0f);
        idle(300);
        player.exportVideoFramesCounter();
        assertEquals(PlayerStates.PositionChanged.ordinal(), player.exportGetState());
        // Position is the fraction of the duration, 300 / 10 000 = 0.03; TimeChanged then carries
        // the 300 ms itself.
        assertEquals(0.03f, player.exportGetStateFloatValue(), 1e-6f);
        assertEquals(PlayerStates.TimeChanged.ordinal(), player.exportGetState());
        assertEquals(300, player.exportGetStateLongValue());
        // Once the queue is empty, the long value still holds the last event's 300 instead of
        // being cleared.
        assertEquals(PlayerStates.Empty.ordinal(), player.exportGetState());
        assertEquals(300, player.exportGetStateLongValue());
    }

    @Test
    public void stoppedIsQueuedOnlyAfterExportStop() {
        play();
        events();
        // Stopping the native player directly queues nothing; only exportStop adds Stopped.
        nativePlayer.stop();
        assertEquals(Arrays.asList(), events());
        player.exportStop();
        assertEquals(Arrays.asList(PlayerStates.Stopped), events());
    }

    @Test
    public void theEndIsReportedButNotAfterAnErrorAndErrorMinus38IsNotReported() {
        play();
        // Idling the full 10 000 ms reaches the end of the clip and playback stops.
        idle(10000);
        assertTrue(events().contains(PlayerStates.EndReached));
        assertFalse(player.exportIsPlaying());
        player.exportStop();
        play();
        events();
        // A device error with code 1 is reported once as EncounteredError, and no EndReached
        // follows it.
        shadowOf(device).invokeErrorListener(1, 0);
        assertEquals(Arrays.asList(PlayerStates.EncounteredError), events());
        player.exportStop();
        play();
        events();
        // Code -38 is what an invalid-state call produces on the emulated device, and it queues no
        // event.
        shadowOf(device).invokeErrorListener(-38, 0);
        assertEquals(Arrays.asList(), events());
    }

    @Test
    public void seekAndTime() {
        play();
        assertEquals(10000, player.exportDuration());
        assertTrue(player.exportIsSeekable());
        // A position of 0.5 of 10 000 ms seeks to 5000 ms; idle(0) runs the pending seek on the
        // looper before the time is read.
        player.exportSetPosition(0.5f);
        idle(0);
        assertEquals(5000, player.exportGetTime());
        assertEquals(0.5f, player.exportGetPosition(), 1e-6f);
        player.exportSetTime(2000);
        idle(0);
        assertEquals(2000, player.exportGetTime());
    }

    @Test
    public void positionAndTimeChangeOnlyPast265Ms() {
        play();
        events();
        // 265 ms of progress is not enough and 266 ms is, so a change must exceed 265 ms. After a
        // report, a further 200 ms is again too little, so the threshold counts from the last
        // report.
        idle(265);
        player.exportVideoFramesCounter();
        assertEquals(Arrays.asList(), events());
        idle(1);
        player.exportVideoFramesCounter();
        assertEquals(Arrays.asList(PlayerStates.PositionChanged, PlayerStates.TimeChanged), events());
        idle(200);
        player.exportVideoFramesCounter();
        assertEquals(Arrays.asList(), events());
    }

    @Test
    public void volumeAndRateBeforeAndAfterPreparation() {
        // Set before any device player exists, these are kept and applied once it is prepared.
        // Volume 50 on the 0 to 100 scale becomes 0.5 on the device.
        player.exportSetVolume(50);
        player.exportSetPlaybackRate(1.5f);
        play();
        assertEquals(0.5f, shadowOf(device).getLeftVolume(), 0f);
        assertEquals(1.5f, player.exportGetPlaybackRate(), 0f);
        // After preparation the calls go straight to the device: 80 becomes 0.8 and the rate reads
        // back as 2.
        player.exportSetVolume(80);
        player.exportSetPlaybackRate(2f);
        assertEquals(80, player.exportGetVolume());
        assertEquals(0.8f, shadowOf(device).getLeftVolume(), 0f);
        assertEquals(2f, player.exportGetPlaybackRate(), 0f);
    }

    @Test
    public void pendingVolumeAndRateAreDroppedByStop() {
        // exportStop before preparation discards the volume and rate that were waiting, so the
        // next play starts with device defaults: left volume 0 and rate 1.
        player.exportSetVolume(50);
        player.exportSetPlaybackRate(1.5f);
        player.exportSetDataSource(MEDIA);
        player.exportPlay();
        player.exportStop();
        play();
        // the new player's volume is never set
        assertEquals(0f, shadowOf(device).getLeftVolume(), 0f);
        assertEquals(1f, player.exportGetPlaybackRate(), 0f);
    }

    @Test
    public void audioTracks() {
        play();
        // Only the two audio tracks are counted; audio list entry 1 is jpn at device id 3.
        assertEquals(2, player.exportGetAudioTracksLength());
        assertEquals("jpn", player.exportGetAudioTrackName(1));
        assertEquals(3, player.exportGetAudioTrackId(1));
        // The current audio track is reported by device id, first the eng track at 1; setting id 3
        // selects index 3 on the device.
        assertEquals(1, player.exportGetAudioTrack());
        player.exportSetAudioTrack(3);
        assertEquals(3, device().selectedTrack);
        assertEquals(3, player.exportGetAudioTrack());
    }

    @Test
    public void subtitleTracksAndFile() throws Exception {
        play();
        // The single timed-text track is fre at device id 2, and it is reported as current before
        // any selection.
        assertEquals(1, player.exportGetSpuTracksLength());
        assertEquals("fre", player.exportGetSpuTrackName(0));
        assertEquals(2, player.exportGetSpuTrackId(0));
        assertEquals(2, player.exportGetSpuTrack());
        player.exportSetSpuTrack(2);
        assertEquals(2, device().selectedTrack);
        // An existing file is accepted and a missing one is refused with false.
        File subtitles = folder.newFile("clip.srt");
        assertTrue(player.exportSetSubtitleFile(subtitles.getPath()));
        assertFalse(player.exportSetSubtitleFile(new File(folder.getRoot(), "missing.srt").getPath()));
    }

    @Test
    public void trackIndexesThatMatchNothing() {
        play();
        // A list index past the end gives an empty name and id 4, the total number of device
        // tracks.
        assertEquals("", player.exportGetAudioTrackName(2));
        assertEquals(4, player.exportGetAudioTrackId(2));
        assertEquals("", player.exportGetSpuTrackName(1));
        assertEquals(4, player.exportGetSpuTrackId(1));
        // Setting id 4 never reaches selectTrack, so selectedTrack stays -1.
        player.exportSetAudioTrack(4);
        player.exportSetSpuTrack(4);
        assertEquals(-1, device().selectedTrack);
    }

    @Test
    public void videoFrames() {
        player.exportSetDataSource(MEDIA);
        // Handler event 0 opens and starts the source set above, so after the preparation delay
        // the player is playing.
        player.nativeCallHandler(0);
        idle(100);
        assertTrue(player.exportIsPlaying());
        assertEquals(640, player.exportVideoWidth());
        assertEquals(360, player.exportVideoHeight());
        // Two frames arrive before handler event 1 and the texture update, and the counter reports
        // both.
        player.onFrameAvailable(new SurfaceTexture(1));
        player.onFrameAvailable(new SurfaceTexture(1));
        player.nativeCallHandler(1);
        player.exportUpdateSurfaceTexture();
        assertEquals(2, player.exportVideoFramesCounter());
    }

    @Test
    public void framesCountOnlyBetweenPlayAndStop() {
        // A frame before play isn't counted. After exportStop, even an updated texture leaves the
        // count at 0.
        player.onFrameAvailable(new SurfaceTexture(1));
        assertEquals(0, player.exportVideoFramesCounter());
        play();
        player.onFrameAvailable(new SurfaceTexture(1));
        assertEquals(1, player.exportVideoFramesCounter());
        player.exportStop();
        player.onFrameAvailable(new SurfaceTexture(1));
        player.exportUpdateSurfaceTexture();
        assertEquals(0, player.exportVideoFramesCounter());
    }

    @Test
    public void theActivityPausesResumesAndReleasesThePlayer() {
        play();
        // Pausing the activity pauses playback and resuming starts it again; the full pause, stop
        // and destroy sequence releases the player.
        game.pause();
        assertFalse(player.exportIsPlaying());
        game.resume();
        assertTrue(player.exportIsPlaying());
        game.pause().stop().destroy();
        assertTrue(player.exportIsReleased());
    }
}
