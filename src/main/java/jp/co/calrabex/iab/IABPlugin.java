/*
 * Connects in-app billing, through IabHelper, to Unity scripts by sending JSON strings to a Unity
 * object. The activity calls createInstance in onCreate and destroyInstance in onDestroy; init
 * must then run to create the helper and start setup. A successful setup marks the plugin
 * available and queries the inventory, and each owned purchase is replayed to Unity as a resume
 * message. Purchase results come back through the activity's onActivityResult into mHelper and
 * then to the purchase listener. The listeners share mHelper, activity and enableLog through the
 * single instance.
 */
package jp.co.calrabex.iab;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.co.calrabex.iab.util.IabHelper;
import jp.co.calrabex.iab.util.IabResult;
import jp.co.calrabex.iab.util.Inventory;
import jp.co.calrabex.iab.util.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * アプリ内課金用のプラグイン
 * シングルトンです． see IABActivity.onCreate
 */
public class IABPlugin {
    private static final String TAG = "IABPlugin";

    /**
     * Request code given to launchPurchaseFlow; IABActivity.onActivityResult passes every result
     * to mHelper.handleActivityResult and falls back to the default handling when the helper does
     * not handle it.
     */
    final static int RC_REQUEST = 10001;

    /**
     * Unity receives each UnitySendMessage call on the object with this name, in a method named by
     * one of the constants below.
     */
    private static final String PLUGIN_CLASS = "NativeBindingObject";

    private static final String METHOD_ON_SUCCESSED =
            "StoreKitManager_CallBack_Success";
    private static final String METHOD_ON_FAILED = "StoreKitManager_CallBack_Error";
    private static final String METHOD_ON_RESUME =
            "StoreKitManager_CallBack_Resume";

    // シングルトン
    private static IABPlugin instance;

    /**
     * Gates only logDebug; logError and logWarn always write.
     */
    private boolean enableLog = false;
    /**
     * Stays false until the setup callback reports success, so it is also false if init never ran
     * or the activity was null.
     */
    private boolean available = false;

    private Activity activity;

    /**
     * インスタンスを返す
     */
    public static IABPlugin getInstance() {
        return instance;
    }

    /**
     * 既存のインスタンスを破棄し、新しいインスタンスを生成する
     */
    public static void createInstance(Activity _activity) {
        // Destroying first disposes the previous helper and drops its activity before the new
        // instance replaces it.
        destroyInstance();
        instance = new IABPlugin(_activity);
    }

    public static void destroyInstance() {
        if (instance != null) {
            instance.onDestroy();
            instance = null;
        }
    }

    private IABPlugin(Activity _activity) {
        activity = _activity;
    }

    private void onDestroy() {
        logDebug("Destroying helper.");
        // mHelper is null if init never ran or ran without an activity.
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
        activity = null;
    }

    /**
     * 課金ヘルパーを生成し、セットアップを開始する
     */
    public void init(boolean _enableLog) {
        // Set before the helper exists so logDebug inside the setup and inventory callbacks
        // already follows it.
        enableLog = _enableLog;

        if (activity != null) {
            logDebug("Creating IAB helper.");
            mHelper = new IabHelper(activity);

            mHelper.enableDebugLogging(_enableLog);

            logDebug("Starting setup.");
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    logDebug("Setup finished.");

                    // Assigned before the failure check so a failed setup records false as well.
                    available = result.isSuccess();

                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        logError("Problem setting up in-app billing: " + result);
                        return;
                    }

                    // Hooray, IAB is fully set up. Now, let's get an inventory
                    // of stuff we own.
                    logDebug("Setup successful. Querying inventory.");
                    // The inventory query runs only after setup succeeds.
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                }
            });
        }
    }

    public boolean isAvailable() {
        logDebug("isAvailable()");
        return available;
    }


    public void purchaseProduct(final String productId, final String developerPayload) {
        logDebug("purchaseProduct()");

        // Needs init to have created mHelper first; the outcome arrives in
        // mPurchaseFinishedListener.
        mHelper.launchPurchaseFlow(activity, productId, RC_REQUEST,
                mPurchaseFinishedListener, developerPayload);
    }

    public void consumeProduct(final String purchaseInfo) {
        logDebug("consumeProduct()");

        // The parse and consume calls run on the UI thread, not on the caller's thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // purchaseInfo must be the purchaseInfo string that PurchaseToJson sent to
                    // Unity; the purchase is rebuilt as type "inapp" with an empty signature, and
                    // unparsable text ends in the catch below.
                    Purchase purchase = new Purchase("inapp", purchaseInfo, "");
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                } catch (JSONException e) {
                    logError("Failed to parse purchase data." + purchaseInfo);
                    e.printStackTrace();
                }
            }
        });
    }

    // Listener that's called when we finish querying the items and
    // subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                Inventory inventory) {
            logDebug("Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                logError("Failed to query inventory: " + result);
                return;
            }

            logDebug("Query inventory was successful.");

            // 現在有効なアイテムをすべて復旧する
            for (Purchase p : inventory.getAllPurchases()) {
                logDebug("We have " + p.getSku());
                String jsstr;
                try {
                    jsstr = PurchaseToJson(p);
                    sendMessageUnity(METHOD_ON_RESUME, jsstr);
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }

            }

        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            logDebug("Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                logError("Error purchasing: " + result);
                // Unity gets the error message with the purchase JSON when one exists, otherwise
                // with an empty string.
                String jsstr = "";
                if (purchase != null) {
                    try {
                        jsstr = PurchaseToJson(purchase);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                sendMessageUnity(METHOD_ON_FAILED, jsstr);
            } else if (purchase != null) {
                logDebug("Purchase successful.");

                String jsstr = "";
                try {
                    jsstr = PurchaseToJson(purchase);
                    sendMessageUnity(METHOD_ON_SUCCESSED, jsstr);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            logDebug("Consumption finished. Purchase: " + purchase
                    + ", result: " + result);

            // The consume outcome is only logged; Unity gets no callback for it.
            if (result.isSuccess()) {
                logDebug("Consumption successful. Provisioning.");
            } else {
                logError("Error while consuming: " + result);
            }
            logDebug("End consumption flow.");
        }
    };

    void logDebug(String msg) {
        if (enableLog)
            Log.d(TAG, msg);
    }

    void logError(String msg) {
        Log.e(TAG, "In-app billing error: " + msg);
    }

    void logWarn(String msg) {
        Log.w(TAG, "In-app billing warning: " + msg);
    }

    /**
     * Unity側のNativeBindingObjectへメッセージを送る
     *
     * @param methodName
     * @param param
     */
    private void sendMessageUnity(final String methodName, final String param) {

        logDebug("sendMessageUnity :" + methodName + "(" + param + ")");

        UnityPlayer.UnitySendMessage(PLUGIN_CLASS, methodName, param);

    }

    /**
     * Public so IABActivity can pass activity results to it; it is null before init and after
     * destroy.
     */
    public IabHelper mHelper;

    private static String PurchaseToJson(Purchase purchase)
            throws JSONException {
        JSONObject jsobj = new JSONObject();

        // For a purchase with original JSON {"a":1} and signature s, the result is
        // {"purchaseInfo":"{\"a\":1}","signature":"s"}, with the inner JSON kept as a string.
        jsobj.put("purchaseInfo", purchase.getOriginalJson());

        jsobj.put("signature", purchase.getSignature());

        return jsobj.toString();
    }
}
