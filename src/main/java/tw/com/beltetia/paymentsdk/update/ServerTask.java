/*
 * Base for the update tasks. A subclass calls download from doInBackground and reports through
 * callback in onPostExecute. The constructor casts the activity to UpdateCallback, so the activity
 * must implement it or a ClassCastException is thrown. The URL is the server string joined
 * directly to the file name, so any separator has to be part of the resource value.
 */
package tw.com.beltetia.paymentsdk.update;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tw.com.beltetia.paymentsdk.R;

/*
 * 更新任務: 從更新伺服器 (strings.xml 的 update_server) 下載一個檔案, 結果交給 activity
 */
abstract class ServerTask<Result> extends AsyncTask<Void, Void, Result> {

    /**
     * getClass returns the concrete task, so each subclass logs under its own simple name.
     */
    protected final String tag = getClass().getSimpleName();
    protected final Activity activity;
    protected final UpdateCallback callback;
    private final String server;

    ServerTask(Activity activity) {
        this.activity = activity;
        this.callback = (UpdateCallback) activity;
        this.server = activity.getString(R.string.update_server);
    }

    /**
     * Reads the response in 8 KB chunks into one array. For an HTTP error status, getInputStream
     * throws an IOException that reaches the caller. The connection is disconnected whether
     * reading succeeds or not.
     */
    protected byte[] download(String fileName) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server + fileName).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
