/*
 * Fetches version.txt, trims surrounding whitespace and parses the rest as an integer version code
 * for onVersionChecked; for example, a body of "1\n" yields 1. A network failure or non-numeric
 * text gives null, and onPostExecute turns null into onUpdateFailed, so the activity always gets
 * exactly one of the two calls.
 */
package tw.com.beltetia.paymentsdk.update;

import android.app.Activity;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/*
 * 向伺服器查詢最新版本號 (純文字)
 */
public class VersionCheckTask extends ServerTask<Integer> {

    public VersionCheckTask(Activity activity) {
        super(activity);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            return Integer.valueOf(new String(download("version.txt"), StandardCharsets.UTF_8).trim());
        } catch (IOException | NumberFormatException e) {
            Log.e(tag, "Version check failed: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Integer versionCode) {
        if (versionCode != null) {
            callback.onVersionChecked(versionCode);
        } else {
            callback.onUpdateFailed();
        }
    }
}
