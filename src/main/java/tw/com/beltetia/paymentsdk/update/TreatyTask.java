/*
 * Fetches treaty.json as UTF-8 text and passes it to onTreatyLoaded. On an IO failure it logs the
 * error and passes an empty string, so the callback runs in both cases and must handle an empty
 * body.
 */
package tw.com.beltetia.paymentsdk.update;

import android.app.Activity;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/*
 * 下載合約文件 JSON: {"treaty_items":[{"name":..,"content":..}]}
 */
public class TreatyTask extends ServerTask<String> {

    public TreatyTask(Activity activity) {
        super(activity);
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            return new String(download("treaty.json"), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(tag, "Treaty download failed: " + e);
            return "";
        }
    }

    @Override
    protected void onPostExecute(String treatyJson) {
        callback.onTreatyLoaded(treatyJson);
    }
}
