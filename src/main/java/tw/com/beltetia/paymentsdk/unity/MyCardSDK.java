/*
 * Bridges Unity to the payment flow. Static setters store the server mode and an extra setting.
 * StartPayment records the target GameObject and launches PSDKActivity with the auth code, those
 * settings and any extra parameters. A result for request code 9999 becomes a PayCompleted or
 * PayCancel message sent to that GameObject. Every static method relies on act, which is set only
 * in onCreate.
 */
package tw.com.beltetia.paymentsdk.unity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

public class MyCardSDK extends MessagingUnityPlayerActivity{

    /**
     * Holds the created activity so static calls can start activities and show dialogs.
     */
    static Activity act;
	private static String GameObject;
    private static boolean isTestSvr = true;
    private static String otherSetting = "NULL";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        act = this;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

   /**
    * Boolean.valueOf is case-insensitive: "true" or "TRUE" gives true, and any other text,
    * including null, gives false.
    */
   public static void SetIsTestServer(String _isTestSvr){
        isTestSvr = Boolean.valueOf(_isTestSvr);
   }

    public static void SetOtherSetting(String _otherSetting){
        otherSetting = _otherSetting;
    }

    public static void CreateWebViewTest(){
       new WebView(act);
    }

   	public static void StartPayment(String _GameObject, String _AuthCode){
        // Passes a null parameter array, so no Count extra is sent.
        runPayment(_GameObject, _AuthCode, null);
	}

    public static void StartPayment(String _GameObject, String _AuthCode, String... pm){
        runPayment(_GameObject, _AuthCode, pm);
    }

   private static void runPayment(String _GameObject, String _AuthCode, String... pm){
        GameObject = _GameObject;
        Intent i = new Intent();
        i.setClass(act, PSDKActivity.class);
        // GameObject has already been stored, but the activity starts only when both the object
        // name and the auth code are non-empty; otherwise the call does nothing.
        if(_GameObject != null && !_GameObject.isEmpty() && _AuthCode != null && !_AuthCode.isEmpty()){
            i.putExtra("AuthCode", _AuthCode);
            i.putExtra("isTest", isTestSvr);
            i.putExtra("Other", otherSetting);
            // 額外參數
            if(pm != null){
                try {
                    //取得傳入參數個數
                    i.putExtra("Count", pm.length);
                    // Extras are flattened as Count plus Param0 to ParamN-1. Two values give
                    // Count=2, Param0 and Param1, which PSDKActivity reads back under the same
                    // keys.
                    for (int index = 0; index < pm.length; index++){
                        String key = "Param" + index;
                        i.putExtra(key, pm[index]);
                    }
                } catch (Exception e) {
                    // Continue with the parameters added so far
                }
            }
            // Request code 9999 must match the checks in onActivityResult and
            // MyCardSDKActivityResult.
            act.startActivityForResult(i, 9999);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9999){
            if (resultCode == RESULT_OK) {
                UnityPlayer.UnitySendMessage(GameObject, "PayCompleted", data.getStringExtra("PaySdkResult"));
            }else {
                UnityPlayer.UnitySendMessage(GameObject, "PayCancel", "Pay Cancel");
            }
        }
    }

    public static void ShowDialog(final String title, final String msg){
        // Posts the dialog to the UI thread because dialogs must be built there. The Ok button has
        // no listener and only dismisses it.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(act);
                dialog.setTitle(title);
                dialog.setMessage(msg);
                dialog.setNegativeButton("Ok", null);
                dialog.show();
            }
        });

    }

    /**
     * Applies the same result mapping as onActivityResult, but statically, so another activity
     * that receives the result can forward it here.
     */
    public static void MyCardSDKActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == 9999){
            if (resultCode == RESULT_OK) {
                UnityPlayer.UnitySendMessage(GameObject, "PayCompleted", data.getStringExtra("PaySdkResult"));
            } else {
                UnityPlayer.UnitySendMessage(GameObject, "PayCancel", "Pay Cancel");
            }
        }
    }
}
