/*
 * Results that the update tasks deliver to their activity when they finish.
 */
package tw.com.beltetia.paymentsdk.update;

public interface UpdateCallback {
    void onUpdateReady();
    void onVersionChecked(int checkCode);
    void onTreatyLoaded(String treatyJson);
    void onUpdateFailed();
}
