/*
 * Makes sure a downloadable payment APK is present and current, launches its entry activity, and
 * returns the outcome to the caller. onCreate starts either a version check, when the APK is
 * already downloaded, or a download. The UpdateCallback methods continue the chain: an outdated
 * APK is downloaded again, a ready one is opened, and a failed update shows treaty text instead.
 * onActivityResult unloads the APK, picks a successful result and finishes.
 */
package tw.com.beltetia.paymentsdk.unity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.beltetia.paymentsdk.update.ApkDownloadTask;
import tw.com.beltetia.paymentsdk.update.VersionCheckTask;
import tw.com.beltetia.paymentsdk.update.UpdateCallback;
import tw.com.beltetia.paymentsdk.update.TreatyTask;
import tw.com.beltetia.sdk.libs.PSDKApplication;

public class PSDKActivity extends Activity implements UpdateCallback {

    private final String tag = "PSDKActivity";
    private VersionCheckTask updateChecker = null;
    private ApkDownloadTask sdkLoader = null;
    private ProgressDialog progressDialog;
    private boolean isTestMode = true;
    private String treatyTitle, treatyContent;

    /**
     * Success requires returnCode "1" and payResult "3", compared as strings. Missing keys fail
     * these checks, and text that does not parse as JSON returns false.
     */
    private static boolean isPaymentSuccess(String result) {
        try {
            JSONObject objResult = new JSONObject(result);
            if(objResult.optString("returnCode").equals("1") &&
                    objResult.optString("payResult").equals("3")) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void openPaymentSDK() {

        logClassLoaders("LoadApk前");
        ((PSDKApplication) getApplication()).LoadApk();
        logClassLoaders("LoadApk後");
        try {
            // The entry class is looked up by name only after LoadApk. If it cannot be found, the
            // cached APK is deleted and a fresh download starts.
            Class cz = getClassLoader().loadClass("soft_world.mycard.paymentapp.ui.MainActivity");
            Intent i = new Intent(this, cz);
            i.putExtra("AuthCode", getIntent().getStringExtra("AuthCode"));
            i.putExtra("Other", getIntent().getStringExtra("Other"));
            i.putExtra("isTest", isTestMode);
            // sdkLoader is assigned in onCreate, so it is non-null by the time this runs.
            i.putExtra("Ver", sdkLoader.getApkVersionName());

            // 額外參數
            int parameterCount = getIntent().getIntExtra("Count", 0);
            // getIntExtra returns 0 when the caller sent no extra parameters, which skips the
            // copy.
            if(parameterCount != 0){
                //取得傳入參數個數
                i.putExtra("Count", parameterCount);
                for (int index = 0; index < parameterCount; index++){
                    String key = "Param" + index;
                    i.putExtra(key, getIntent().getStringExtra(key));
                }
            }

            startActivityForResult(i, 9999);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();

            // Reload ApkLoader
            sdkLoader = new ApkDownloadTask(this);
            sdkLoader.deleteApk();
            sdkLoader.execute();
        }
    }

    private void logClassLoaders(String LABEL){
        ClassLoader c=getClass().getClassLoader();
        int i=0;
        try {
            while(c != null) {
                i++;
                c = c.getParent();
            }
        }
        catch(Exception e) {
            // ignored
        }
    }

    @Override
    public final void onUpdateReady(){
        openPaymentSDK();
    }

    /*
     * 版本確認後
     */
    @Override
    public final void onVersionChecked(int checkCode) {
        // An APK older than checkCode is deleted and a new ApkDownloadTask is created for the
        // download rather than reusing the existing one.
        if (sdkLoader.isApkOlderThan(checkCode)){
            sdkLoader = new ApkDownloadTask(this);
            sdkLoader.deleteApk();
            sdkLoader.execute();
        }else {
            openPaymentSDK();
        }
    }

    /*
     * 合約文件
     */
    @Override
    public final void onTreatyLoaded(String treatyJson) {
        try {
            JSONObject obj_root = new JSONObject(treatyJson);
            JSONArray treaties = obj_root.getJSONArray("treaty_items");
            // Only the first treaty_items entry is read. If parsing fails, the dialog still shows
            // whatever title and content were held before, which is null on first use.
            for (int i = 0; i < 1; i++) {
                JSONObject jobj = (JSONObject) treaties.get(i);
                treatyTitle = jobj.getString("name");
                treatyContent = jobj.getString("content");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(treatyTitle);
        dlg.setMessage(treatyContent);
        dlg.setNegativeButton("Ok", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id) {
                // Finishes without setResult, so the caller receives RESULT_CANCELED and MyCardSDK
                // sends PayCancel.
                finish();
            }
        });

        dlg.show();
    }

    /*
     * 更新失敗
     */
    @Override
    public final void onUpdateFailed(){
        new TreatyTask(this).execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ((PSDKApplication) getApplication()).RemoveApk();
        // The APK has already been removed at this point, whatever the request code.
        if (requestCode == 9999){
            String dataSchema = ((PSDKApplication) getApplication()).dataSchema;
            // The "***" marker is stripped both before parsing and in the result handed back.
            if (resultCode == RESULT_OK && isPaymentSuccess(data.getStringExtra("PaySdkResult").replace("***", ""))) {
                Intent intent = new Intent().putExtra("PaySdkResult", data.getStringExtra("PaySdkResult").replace("***", ""));
                setResult(RESULT_OK, intent);
            } else if (dataSchema != null && !dataSchema.isEmpty() && isPaymentSuccess(dataSchema)) {
                Intent intent = new Intent().putExtra("PaySdkResult", dataSchema);
                setResult(RESULT_OK, intent);
            }
            ((PSDKApplication) getApplication()).dataSchema = null;
            // dataSchema was cleared just before this, so a later payment cannot reuse it.
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.WHITE);
        setContentView(container);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("加載中...");
        progressDialog.setMax(100);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);

        // Check parameter
        isTestMode = getIntent().getBooleanExtra("isTest", true);

        // 檢查版本更新
        sdkLoader = new ApkDownloadTask(this);
        // isTestMode defaults to true when no isTest extra arrives. Only an APK that is already
        // downloaded gets a version check; otherwise the download starts directly.
        if (sdkLoader.isApkDownloaded()) {
            updateChecker = new VersionCheckTask(this);
            updateChecker.execute();
        } else {
            sdkLoader.execute();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        // RemoveApk also runs here, so the APK is unloaded even when the activity is destroyed
        // without a result.
        super.onDestroy();
        ((PSDKApplication) getApplication()).RemoveApk();
    }
}
