/*
 * Names the payment module's APK file in the app's files folder. It splices a DexClassLoader for
 * that APK into the app's class loader chain by setting ClassLoader's private parent field through
 * reflection. Class loading asks the parent first, so classes in the APK are found before the
 * app's own. RemoveApk puts the former parent back. A second LoadApk nests a new loader above the
 * first, and one RemoveApk then removes only the newest.
 */
package tw.com.beltetia.sdk.libs;

import android.app.Application;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Field;

import dalvik.system.DexClassLoader;

public class PSDKApplication extends Application {

    private static final String tag = "PSDKApplication";
    // 支付模組 APK: 更新伺服器上與本機 files 目錄下的檔名
    private static final String APK_NAME = "payment.apk";

    // 支付模組的畫面沒有回傳結果時, 模組把結果留在這裡
    public String dataSchema;
    /**
     * Non-null only while a spliced loader is in place; RemoveApk uses it to know which parent to
     * restore.
     */
    private ClassLoader apkLoader;

    public File getApkFile() {
        return new File(getFilesDir(), APK_NAME);
    }

    /*
     * 把讀取 APK 的 DexClassLoader 插在 app 的 ClassLoader 與其 parent 之間
     */
    public void LoadApk() {
        ClassLoader appLoader = getClassLoader();
        try {
            Field parent = getParentField();
            // The new loader takes over the app loader's old parent, so it keeps the rest of the
            // chain. The null argument means it has no native library path.
            ClassLoader loader = new DexClassLoader(getApkFile().getPath(), getCodeCacheDir().getPath(), null, appLoader.getParent());
            parent.set(appLoader, loader);
            apkLoader = loader;
        } catch (Exception e) {
            Log.w(tag, "LoadApk: the class loader's parent can't be set, it stays as it is: " + e);
        }
    }

    public void RemoveApk() {
        if (apkLoader == null) return;
        try {
            getParentField().set(getClassLoader(), apkLoader.getParent());
            apkLoader = null;
        } catch (Exception e) {
            Log.w(tag, "RemoveApk: " + e);
        }
    }

    private static Field getParentField() throws NoSuchFieldException {
        Field parent = ClassLoader.class.getDeclaredField("parent");
        parent.setAccessible(true);
        return parent;
    }
}
