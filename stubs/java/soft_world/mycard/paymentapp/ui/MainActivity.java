// Stand-in for the payment module's screen, which the downloaded APK holds. It takes no payment:
// it always answers unpaid (payResult is not "3").
package soft_world.mycard.paymentapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            JSONObject result = new JSONObject()
                    .put("AuthCode", getIntent().getStringExtra("AuthCode"))
                    .put("returnCode", "1")
                    .put("payResult", "0");
            setResult(RESULT_OK, new Intent().putExtra("PaySdkResult", result.toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        finish();
    }
}
