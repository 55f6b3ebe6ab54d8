/*
 * Drives the payment flow through the game activity's static MyCardSDK methods. StartPayment opens
 * PSDKActivity, which checks the server version, downloads the module APK when needed and opens
 * the module's MainActivity. The outcome reaches the game as a UnitySendMessage line logged under
 * the Unity tag. Each test gets a local HTTP server on the update_server address that serves
 * version 1, the treaty file and the APK in target/update-server, so the update tasks' requests
 * reach it. Results are delivered by hand through receiveResult, and background tasks are awaited
 * by sleeping and idling the main looper.
 */
package tw.com.beltetia.paymentsdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.BooleanSupplier;

import soft_world.mycard.paymentapp.ui.MainActivity;
import stubs.UpdateServer;
import tw.com.beltetia.paymentsdk.R;
import tw.com.beltetia.sdk.libs.PSDKApplication;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /**
     * The built module APK. It is copied into each test's server folder, and apkOnDisk copies it
     * into the app's files folder as well.
     */
    private static final File BUILT_APK = new File("target/update-server/payment.apk");
    /**
     * A paid answer from the module; the tests check that it reaches the game unchanged.
     */
    private static final String PAID = "{\"returnCode\":\"1\",\"payResult\":\"3\"}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<MyCardSDK> game;
    private File serverFolder;
    private HttpServer server;
    private Intent paymentIntent;
    private ActivityController<PSDKActivity> payment;

    @Before
    public void openGameAndServer() throws Exception {
        game = Robolectric.buildActivity(MyCardSDK.class).setup();
        // Settings are static, so each test sets them again; the values reappear in the extras of
        // the started intents.
        MyCardSDK.SetIsTestServer("true");
        MyCardSDK.SetOtherSetting("NULL");
        serverFolder = folder.newFolder();
        // Version 1 with a trailing newline, which VersionCheckTask trims before parsing.
        Files.write(new File(serverFolder, "version.txt").toPath(), "1\n".getBytes());
        Files.copy(new File("stubs/update-server/treaty.json").toPath(), new File(serverFolder, "treaty.json").toPath());
        Files.copy(BUILT_APK.toPath(), new File(serverFolder, "payment.apk").toPath());
        // The server root is this temporary folder, so a test can change version.txt or delete
        // payment.apk between payments.
        server = UpdateServer.start(game.get().getString(R.string.update_server), serverFolder);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private PSDKApplication application() {
        return (PSDKApplication) game.get().getApplication();
    }

    private File apkOnDisk() throws Exception {
        File apk = application().getApkFile();
        Files.copy(BUILT_APK.toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // A timestamp of 0 marks this copy, so a later timestamp shows that a download has
        // rewritten the file.
        apk.setLastModified(0);
        return apk;
    }

    /** Starts the payment as the game does and opens the screen that it starts. */
    private PSDKActivity startPayment(String... params) {
        MyCardSDK.StartPayment("Shop", "auth-1", params);
        // Robolectric doesn't open started screens, so PSDKActivity is built from the recorded
        // intent, which is kept for handBack.
        paymentIntent = shadowOf(game.get()).getNextStartedActivityForResult().intent;
        payment = Robolectric.buildActivity(PSDKActivity.class, paymentIntent).setup();
        return payment.get();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Tries up to 400 rounds of 25 ms, about 10 s. Sleeping lets the background downloads
        // progress, and idling runs their onPostExecute on the main looper.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more, so a timeout fails the test instead of falling through.
        assertTrue(condition.getAsBoolean());
    }

    private Intent awaitPaymentScreen() throws InterruptedException {
        // peek leaves the intent in place for the getNext call that follows.
        await(() -> shadowOf(payment.get()).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(payment.get()).getNextStartedActivityForResult();
        assertEquals(MainActivity.class.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }

    /** Hands the payment screen's result back to PSDKActivity, and PSDKActivity's to the game, as Android does. */
    private String handBack(Intent screen, int resultCode, Intent result) {
        // PSDKActivity has to finish once it gets the module's result. Its own result then goes to
        // the game, whose handling logs the line that is returned.
        shadowOf(payment.get()).receiveResult(screen, resultCode, result);
        assertTrue(payment.get().isFinishing());
        shadowOf(game.get()).receiveResult(paymentIntent, shadowOf(payment.get()).getResultCode(), shadowOf(payment.get()).getResultIntent());
        return lastMessage();
    }

    private static String lastMessage() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // The newest Unity line; get throws IndexOutOfBoundsException when nothing was logged
        // under that tag.
        return logs.get(logs.size() - 1).msg;
    }

    private static AlertDialog awaitDialog() throws InterruptedException {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void theGameActivityIsTheLauncher() {
        // The package's launch intent must name the game activity, and the built activity is the
        // one UnityPlayer.currentActivity holds.
        Intent launch = game.get().getPackageManager().getLaunchIntentForPackage(game.get().getPackageName());
        assertEquals(MyCardSDK.class.getName(), launch.getComponent().getClassName());
        assertSame(game.get(), UnityPlayer.currentActivity);
    }

    @Test
    public void startPaymentCarriesTheSettingsAndParams() {
        MyCardSDK.SetIsTestServer("false");
        MyCardSDK.SetOtherSetting("lang=zh");
        // Two params give Count 2 with Param0 and Param1 extras, and the false flag sets isTest to
        // false. A later call with no params carries no Count at all.
        MyCardSDK.StartPayment("Shop", "auth-1", "p0", "p1");
        ShadowActivity.IntentForResult started = shadowOf(game.get()).getNextStartedActivityForResult();
        assertEquals(PSDKActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("auth-1", started.intent.getStringExtra("AuthCode"));
        assertFalse(started.intent.getBooleanExtra("isTest", true));
        assertEquals("lang=zh", started.intent.getStringExtra("Other"));
        assertEquals(2, started.intent.getIntExtra("Count", 0));
        assertEquals("p1", started.intent.getStringExtra("Param1"));
        MyCardSDK.StartPayment("Shop", "auth-2");
        started = shadowOf(game.get()).getNextStartedActivityForResult();
        assertEquals("auth-2", started.intent.getStringExtra("AuthCode"));
        assertFalse(started.intent.hasExtra("Count"));
    }

    @Test
    public void anEmptyGameObjectOrAuthCodeStartsNothing() {
        // An empty or null game object name, or an empty auth code, is rejected before any
        // activity starts.
        MyCardSDK.StartPayment("", "auth-1");
        MyCardSDK.StartPayment("Shop", "");
        MyCardSDK.StartPayment(null, "auth-1", "p0");
        assertNull(shadowOf(game.get()).getNextStartedActivity());
    }

    @Test
    public void firstPaymentDownloadsTheModuleAndTheUnpaidAnswerCancels() throws Exception {
        MyCardSDK.SetOtherSetting("lang=zh");
        // No APK is on disk yet, so one is downloaded before the module screen opens. That
        // screen's intent carries the auth code, the settings, Ver and the params.
        startPayment("p0");
        Intent screen = awaitPaymentScreen();
        assertTrue(application().getApkFile().exists());
        assertEquals("auth-1", screen.getStringExtra("AuthCode"));
        assertEquals("lang=zh", screen.getStringExtra("Other"));
        assertTrue(screen.getBooleanExtra("isTest", false));
        assertEquals("1.0", screen.getStringExtra("Ver"));
        assertEquals(1, screen.getIntExtra("Count", 0));
        assertEquals("p0", screen.getStringExtra("Param0"));
        // The module's own answer without a payment comes back to the Shop object as a cancel.
        Activity module = Robolectric.buildActivity(MainActivity.class, screen).setup().get();
        assertEquals("UnitySendMessage Shop PayCancel Pay Cancel",
                handBack(screen, shadowOf(module).getResultCode(), shadowOf(module).getResultIntent()));
    }

    @Test
    public void laterPaymentDownloadsOnlyANewerModule() throws Exception {
        // With the same APK on disk and the server at version 1, nothing is downloaded and the
        // timestamp stays 0. Raising the server to 2 makes the next payment download again.
        File apk = apkOnDisk();
        startPayment();
        awaitPaymentScreen();
        assertEquals(0, apk.lastModified());

        Files.write(new File(serverFolder, "version.txt").toPath(), "2".getBytes());
        startPayment();
        awaitPaymentScreen();
        assertTrue(apk.lastModified() > 0);
    }

    @Test
    public void updateFailureShowsTheTermsAndOkCloses() throws Exception {
        // Without an APK on the server the download fails. The terms dialog then shows the update
        // error, and its negative button closes the payment screen.
        new File(serverFolder, "payment.apk").delete();
        startPayment();
        AlertDialog terms = awaitDialog();
        assertEquals("Terms of payment", shadowOf(terms).getTitle());
        assertEquals("The payment service can't be updated now. Please try again later.", shadowOf(terms).getMessage());
        terms.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(payment.get().isFinishing());

        // Reset so that awaitDialog waits for a new dialog instead of finding the earlier one.
        ShadowAlertDialog.reset();
        apkOnDisk();
        // Second failure path: an APK is present but the version check fails, which also ends in
        // the terms dialog.
        new File(serverFolder, "version.txt").delete();
        startPayment();
        assertEquals("Terms of payment", shadowOf(awaitDialog()).getTitle());
    }

    @Test
    public void aPaidResultOrDataSchemaCompletesThePayment() throws Exception {
        startPayment();
        Intent screen = awaitPaymentScreen();
        // The module's result extra carries a three-character prefix that is removed before the
        // JSON is sent on.
        assertEquals("UnitySendMessage Shop PayCompleted " + PAID,
                handBack(screen, Activity.RESULT_OK, new Intent().putExtra("PaySdkResult", "***" + PAID)));

        startPayment();
        screen = awaitPaymentScreen();
        // A canceled screen still completes the payment when dataSchema was set, and the value is
        // cleared once it has been used.
        application().dataSchema = PAID;
        assertEquals("UnitySendMessage Shop PayCompleted " + PAID, handBack(screen, Activity.RESULT_CANCELED, null));
        assertNull(application().dataSchema);
    }

    @Test
    public void forwardedActivityResults() {
        MyCardSDK.StartPayment("Shop", "auth-1");
        // Results the game forwards with request code 9999 are handled directly. RESULT_OK with
        // PaySdkResult completes the payment, and a cancel with no data sends PayCancel.
        MyCardSDK.MyCardSDKActivityResult(9999, Activity.RESULT_OK, new Intent().putExtra("PaySdkResult", PAID));
        assertEquals("UnitySendMessage Shop PayCompleted " + PAID, lastMessage());
        MyCardSDK.MyCardSDKActivityResult(9999, Activity.RESULT_CANCELED, null);
        assertEquals("UnitySendMessage Shop PayCancel Pay Cancel", lastMessage());
    }

    @Test
    public void showDialogShowsTitleAndMessage() {
        MyCardSDK.ShowDialog("Notice", "Try later");
        // The dialog appears only after the main looper runs, so the looper is idled before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Notice", shadowOf(dialog).getTitle());
        assertEquals("Try later", shadowOf(dialog).getMessage());
        assertEquals("Ok", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
    }

    @Test
    public void createWebViewTestMakesAWebViewOnTheGameActivity() {
        // Only checks that the call completes without throwing.
        MyCardSDK.CreateWebViewTest();
    }
}
