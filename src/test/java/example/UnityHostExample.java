/*
 * Runs one scripted session against the real classes under Robolectric and prints what happens
 * instead of asserting. It plays a media file through UniversalMediaPlayer while advancing the
 * main looper in 100 ms steps, then pauses and resumes the game activity. Next it starts a payment
 * against a local HTTP server that serves target/update-server, and follows each screen that gets
 * started until its result. Player events are drained after every step, so they print in the order
 * they were queued. The payment's outcome is printed from the log lines tagged Unity.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import qualetec.universalmediaplayer.core.MediaPlayerBase;
import qualetec.universalmediaplayer.core.UniversalMediaPlayer;
import qualetec.universalmediaplayer.nativeplayer.MediaPlayerNative;
import stubs.UpdateServer;
import tw.com.beltetia.paymentsdk.R;
import tw.com.beltetia.paymentsdk.unity.MyCardSDK;

/**
 * Does the game engine's part, and no more, since the engine can't be had: opens the game
 * activity, drives the video player as the engine's script does, then makes a payment through the
 * update server stand-in. Run with {@code mvn -B test -Dtest=UnityHostExample}; it reads
 * -Doptions, -Dmedia (a path or URL), -DmediaMs (its duration) and -DauthCode.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        ActivityController<MyCardSDK> game = Robolectric.buildActivity(MyCardSDK.class).setup();

        // The device's decoder is Robolectric's MediaPlayer: it has to know the media.
        String media = System.getProperty("media", "/sdcard/Movies/example.mp4");
        int mediaMs = Integer.getInteger("mediaMs", 10000);
        // Registers the source with its duration and a 200 ms preparation delay, so the player is
        // ready only after the looper has run that long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media), new ShadowMediaPlayer.MediaInfo(mediaMs, 200));

        // Index 0 and the options as one text; the player test shows that the text is split on
        // newlines.
        UniversalMediaPlayer player = new UniversalMediaPlayer(0, new MediaPlayerNative(), System.getProperty("options", ""));
        player.exportSetDataSource(media);
        System.out.println("exportPlay: " + player.exportPlay());
        // Thirty steps of 100 ms, 3 s of simulated time. As the player tests show,
        // exportVideoFramesCounter is the call that queues PositionChanged and TimeChanged, so it
        // runs on every step.
        for (int ms = 0; ms < 3000; ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            player.exportVideoFramesCounter();
            printEvents(player);
        }
        System.out.println("-- the activity pauses and resumes");
        // Pausing the activity pauses the player unless the :play-in-background option was given;
        // resuming starts it again.
        game.pause();
        printEvents(player);
        game.resume();
        printEvents(player);
        player.exportStop();
        player.exportRelease();
        printEvents(player);

        // Starts the server on the address in update_server, the same resource the download tasks
        // read, so their requests reach it.
        HttpServer server = UpdateServer.start(game.get().getString(R.string.update_server), new File("target/update-server"));
        try {
            // Cleared so the Unity lines printed at the end come from this payment alone.
            ShadowLog.clear();
            MyCardSDK.StartPayment("PaymentObject", System.getProperty("authCode", "example-auth-code"));
            handOn(game.get());
        } finally {
            // Runs even when the payment fails, so the server doesn't stay bound after the run.
            server.stop(0);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println(item.msg);
        }
    }

    private static void printEvents(UniversalMediaPlayer player) {
        // Each exportGetState call removes and returns the oldest queued event; Empty's ordinal
        // means the queue is drained.
        for (int state; (state = player.exportGetState()) != MediaPlayerBase.PlayerStates.Empty.ordinal(); ) {
            MediaPlayerBase.PlayerStates event = MediaPlayerBase.PlayerStates.values()[state];
            switch (event) {
                // The value getters hold the value of the event just taken, so they are read right
                // after exportGetState and before the next one.
                case TimeChanged:
                    System.out.println(event + " " + player.exportGetStateLongValue() + " ms");
                    break;
                case Buffering:
                case PositionChanged:
                    System.out.println(event + " " + player.exportGetStateFloatValue());
                    break;
                default:
                    System.out.println(event);
            }
        }
    }

    /** As Android does: builds the screen that {@code caller} started, then hands its result back. */
    private static void handOn(Activity caller) throws Exception {
        ShadowActivity.IntentForResult started = null;
        // Tries up to 200 rounds of about 50 ms, roughly 10 s, because some screens start theirs
        // only after background work finishes; idling runs that work's main-thread part.
        for (int i = 0; i < 200 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(caller).getNextStartedActivityForResult();
            if (started == null) Thread.sleep(50);
        }
        if (started == null) throw new IllegalStateException(caller + " started no screen");
        // Builds whatever class the intent names, so the same recursion works for every screen in
        // the chain.
        Class<? extends Activity> screenClass = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(screenClass, started.intent).setup().get();
        // A screen that hasn't finished after setup has to start another one; if it starts none,
        // the recursive call throws. Following it first makes the innermost result come back
        // before this one's.
        if (!screen.isFinishing()) handOn(screen);
        // Delivers the finished screen's result code and intent to the caller's onActivityResult,
        // as Android does when a started screen closes.
        shadowOf(caller).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }
}
