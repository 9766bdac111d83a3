/*
 * Wraps the billing service binder for in-app items. startSetup binds the service and reports what
 * isBillingSupported says. The query, purchase and consume calls then go through the shared
 * mService field. Inventory queries and consumes run on new threads and post their listener calls
 * to mHandler, so listeners run on the UI thread. A purchase has two halves: launchPurchaseFlow
 * stores the request code and listener, and the host activity must pass its activity results to
 * handleActivityResult, which hands the result to that listener once and then clears it. dispose
 * unbinds and drops both the service and any waiting purchase listener.
 */
package jp.co.calrabex.iab.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * In-app billing through Google Play's billing service (interface version 3), for in-app items.
 * Service calls of queryInventoryAsync and consumeAsync run off the UI thread; every listener is
 * called back on the UI thread.
 */
public class IabHelper {
    /**
     * Codes the service returns in its bundles and from isBillingSupported and consumePurchase;
     * IabResult treats only 0 as success.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    // Codes of the helper's own failures
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * These helper codes are negative, so they cannot collide with the service's own codes above.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    /**
     * Sent as the API version on every service call, matching the version that setup checked with
     * isBillingSupported.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Keys for the extras read from service bundles and from the intent that the purchase screen
     * returns.
     */
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * getPurchases sets this key when more owned items remain; queryInventoryAsync keeps looping
     * until it comes back empty.
     */
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    /**
     * Gates every logDebug call, including the calls made from the worker threads.
     */
    boolean mDebugLog = false;

    Context mContext;
    /**
     * Set when the service connects and cleared on disconnect or dispose; the query, purchase and
     * consume calls read it directly, so they need setup to have connected first.
     */
    IInAppBillingService mService;
    /**
     * Kept so that dispose can unbind; it is null when the bind was refused or after dispose.
     */
    ServiceConnection mServiceConn;
    /**
     * Tied to the main looper, so a Runnable posted from a worker thread runs on the UI thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    // The purchase flow that waits for its result in handleActivityResult
    int mRequestCode;
    /**
     * Non-null only while a purchase screen is open; handleActivityResult takes this as the sign
     * that a result is expected.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The context is used to bind the service and supplies the package name sent on each service
     * call.
     */
    public IabHelper(Context ctx) {
        mContext = ctx;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds the billing service and reports whether in-app billing can be used.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        // The connection outlives this call: onServiceConnected runs later, on the main thread,
        // and calls the listener there, unless bindService fails below.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // mServiceConn is kept here so that dispose still unbinds; further calls need a
                // fresh connection.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                // Starts at 3, unavailable, so the listener still hears a result when the binder
                // yields no interface or the check throws.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null) {
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    logDebug("RemoteException while setting up in-app billing.");
                }
                // Any code other than 0 gets the unavailable message, but the result keeps the
                // service's own code.
                listener.onIabSetupFinished(response == BILLING_RESPONSE_RESULT_OK
                        ? new IabResult(response, "Setup successful.")
                        : new IabResult(response, "Billing service unavailable on device."));
            }
        };

        // bindService needs an explicit intent from Android 5.0 on, so the package names the
        // target.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When bindService returns false, no connection callback will come. The failure is
        // reported here, and the connection is dropped so that dispose does not unbind it.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        logDebug("Disposing.");
        // Only a connection that bindService accepted is unbound.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        // With the listener gone, any later handleActivityResult returns false.
        mPurchaseListener = null;
    }

    /**
     * Collects every owned in-app purchase, page by page.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // getPurchases is a blocking binder call, so the whole paging loop runs off the UI thread.
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                try {
                    // A null token asks for the first page; each later page sends the token from
                    // the previous reply.
                    String continueToken = null;
                    do {
                        logDebug("Calling getPurchases with continuation token: " + continueToken);
                        Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(),
                                ITEM_TYPE_INAPP, continueToken);
                        // A non-OK page ends the loop, and purchases from earlier pages stay in
                        // inv, which the listener still receives.
                        int response = getResponseCode(ownedItems);
                        if (response != BILLING_RESPONSE_RESULT_OK) {
                            result = new IabResult(response, "Error refreshing inventory (querying owned items).");
                            break;
                        }
                        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                        ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                        // The data and signature lists are paired by index. A JSON error in any
                        // entry ends the whole query with IABHELPER_BAD_RESPONSE.
                        for (int i = 0; i < purchaseDataList.size(); i++) {
                            inv.mPurchases.add(new Purchase(ITEM_TYPE_INAPP, purchaseDataList.get(i), signatureList.get(i)));
                        }
                        // Example: the first reply carries token t and the second carries none, so
                        // getPurchases runs twice, first with null and then with t.
                        continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
                    } while (!TextUtils.isEmpty(continueToken));
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                // The posted Runnable can only capture an effectively final value, and result is
                // reassigned above.
                final IabResult finalResult = result;
                // Reached on success and on every caught failure, so the listener hears from each
                // query once, on the UI thread.
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inv);
                    }
                });
            }
        }).start();
    }

    /**
     * Starts the store's purchase screen for sku. Its result comes back through
     * handleActivityResult with the same request code.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        logDebug("Constructing buy intent for " + sku);
        try {
            // A direct binder call on the caller's thread; extraData is passed through to
            // getBuyIntent unchanged.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            // A refused buy intent is reported at once. No listener is stored, so no activity
            // result is awaited.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Stored before the screen starts so handleActivityResult can match by request code; a
            // new launch replaces any listener still waiting.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The empty fill-in Intent and the zero flags add nothing to the store's own intent.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // The screen never opened, so the stored listener is cleared and the failure goes
            // straight to it.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Hands the store's result to the waiting purchase listener. Returns false for a result that
     * the purchase flow did not start.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another code, or results with no flow waiting, are left to the caller.
        // Example: a flow started with 1001 ignores a result that carries 1002.
        if (mPurchaseListener == null || requestCode != mRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any callback, so each flow's listener runs once, and a new flow started
        // inside that callback keeps its own listener.
        mPurchaseListener = null;

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // Extras with no RESPONSE_CODE count as 0, as getResponseCode shows.
        int responseCode = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        logDebug("Purchase result: " + resultCode + ", response: " + responseCode);

        // Success needs both RESULT_OK and response 0. If the data or signature is missing or is
        // not JSON, the listener gets IABHELPER_BAD_RESPONSE with a null purchase.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            Purchase purchase = null;
            try {
                if (purchaseData != null && dataSignature != null) {
                    purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
                }
            } catch (JSONException e) {
                logDebug("Failed to parse purchase data: " + purchaseData);
            }
            listener.onIabPurchaseFinished(purchase != null
                    ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
                    : new IabResult(IABHELPER_BAD_RESPONSE, "Missing or unparsable purchase data"), purchase);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancelled screen is reported as code 1, whatever response code came with it.
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
        } else {
            // Other outcomes keep the service's code. A response of 0 paired with a non-OK result
            // code becomes 6, so the result never reads as success.
            listener.onIabPurchaseFinished(new IabResult(responseCode == BILLING_RESPONSE_RESULT_OK
                    ? BILLING_RESPONSE_RESULT_ERROR : responseCode, "Problem purchasing item."), null);
        }
        // True means the result belonged to the waiting flow and was handled, even when it failed.
        return true;
    }

    /**
     * Consumes the purchase by its token, so that the item can be bought again.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                // JSONObject.optString gives an empty string, not null, when purchaseToken is
                // absent, so the emptiness check below covers both cases.
                String token = purchase.getToken();
                try {
                    // An empty token is reported without calling the service.
                    if (TextUtils.isEmpty(token)) {
                        result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
                    } else {
                        logDebug("Consuming sku: " + purchase.getSku() + ", token: " + token);
                        // The service's code is passed through as it stands; only 0 means
                        // consumed.
                        int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
                        result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                                ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
                }
                final IabResult finalResult = result;
                // Posted the same way as the inventory result, so onConsumeFinished runs on the UI
                // thread.
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /**
     * The response code of a bundle; a missing one means OK.
     */
    int getResponseCode(Bundle b) {
        // A null bundle also counts as OK.
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        // Any Number is accepted: an Integer 1 or a Long 1L both give 1. A value that is not a
        // Number throws ClassCastException.
        return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
    }

    void logDebug(String msg) {
        // Logs under the IabHelper tag, and only when debug logging is enabled.
        if (mDebugLog)
            Log.d("IabHelper", msg);
    }
}
