/*
 * Downloads the module APK off the main thread into the file that PSDKApplication names, then
 * reports success or failure to the activity's UpdateCallback. Before starting the task, callers
 * can ask whether that file exists, read its version from the package manager, or delete it. The
 * file path comes from casting the activity's application to PSDKApplication, so the constructor
 * throws a ClassCastException for any other application class. The name requested from the server
 * is the file's own name, so the server and local file names always match.
 */
package tw.com.beltetia.paymentsdk.update;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import tw.com.beltetia.sdk.libs.PSDKApplication;

public class ApkDownloadTask extends ServerTask<Boolean> {

    private final File apkFile;

    public ApkDownloadTask(Activity activity) {
        super(activity);
        apkFile = ((PSDKApplication) activity.getApplication()).getApkFile();
    }

    public boolean isApkDownloaded() {
        return apkFile.exists();
    }

    public void deleteApk() {
        apkFile.delete();
    }

    /*
     * 無法讀取的 APK 也視為舊版
     */
    public boolean isApkOlderThan(int versionCode) {
        PackageInfo info = getApkInfo();
        return info == null || info.versionCode < versionCode;
    }

    public String getApkVersionName() {
        PackageInfo info = getApkInfo();
        return info != null ? info.versionName : "";
    }

    /**
     * Parses the archive without installing it; the package manager returns null when the file is
     * missing or isn't a readable package, and both callers treat null as no version.
     */
    private PackageInfo getApkInfo() {
        return activity.getPackageManager().getPackageArchiveInfo(apkFile.getPath(), 0);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // The whole body is held in memory before the file is opened, so a failed download
            // leaves an existing APK as it was.
            byte[] apk = download(apkFile.getName());
            try (FileOutputStream out = new FileOutputStream(apkFile)) {
                out.write(apk);
            }
            return true;
        } catch (IOException e) {
            Log.e(tag, "APK download failed: " + e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean downloaded) {
        // AsyncTask runs this on the main thread after doInBackground, so the callback may update
        // the UI.
        if (downloaded) {
            callback.onUpdateReady();
        } else {
            callback.onUpdateFailed();
        }
    }
}
