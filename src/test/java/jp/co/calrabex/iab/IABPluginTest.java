/*
 * Drives IABPlugin through a real IABActivity under Robolectric, with BillingStandInService bound
 * under the com.android.vending component so that IabHelper's bindService finds it. The helper
 * answers queries and consumes from other threads, so the tests poll the log while running
 * main-looper tasks. The messages sent to Unity are read from log entries tagged Unity. setUp
 * gives each test a fresh service, activity and plugin instance.
 */
package jp.co.calrabex.iab;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.BillingStandInService;

import java.util.ArrayList;
import java.util.List;

import jp.co.calrabex.IABActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * In-app billing through IABActivity and IABPlugin, with Google Play's service played by its
 * stand-in; what Unity receives is read from the log.
 */
@RunWith(RobolectricTestRunner.class)
public class IABPluginTest {
    /**
     * Purchase JSON for gem_10 with token token-1; it serves both as an owned item and as the data
     * of a purchase result.
     */
    private static final String GEM = "{\"productId\":\"gem_10\",\"purchaseToken\":\"token-1\"}";

    private BillingStandInService store;
    private Activity activity;
    private IABPlugin plugin;

    @Before
    public void setUp() {
        // A fresh service object per test holds the owned purchases that addOwnedPurchase adds.
        store = Robolectric.setupService(BillingStandInService.class);
        activity = Robolectric.buildActivity(IABActivity.class).setup().get();
        plugin = IABPlugin.getInstance();
    }

    private void initWithStore() throws Exception {
        // Without this mapping the bind fails and setup reports billing unavailable, which
        // withoutBillingServiceIsNotAvailable relies on.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", BillingStandInService.class.getName()), store.onBind(null));
        plugin.init(true);
        // Waiting for this line means setup and the inventory query that init starts have both
        // reported back.
        awaitLog("Query inventory finished.");
    }

    /** Runs the UI thread's tasks until a log line holds text: billing calls come back from other threads. */
    private static void awaitLog(String text) throws InterruptedException {
        // Gives up after 500 rounds of about 10 ms, roughly five seconds, without failing; the
        // caller's asserts then show what was missing.
        for (int i = 0; i < 500 && !logged(text); i++) {
            // Posted listener callbacks wait on the main looper until it is idled here.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static String purchaseJson(String signature) throws Exception {
        // Builds the payload expected in Unity messages: the purchase JSON under purchaseInfo,
        // plus its signature.
        return new JSONObject().put("purchaseInfo", GEM).put("signature", signature).toString();
    }

    @Test
    public void setupResumesEveryOwnedPurchase() throws Exception {
        store.addOwnedPurchase("token-1", GEM, "sig-1");
        initWithStore();

        assertTrue(plugin.isAvailable());
        // Exactly one Resume message: the purchase owned at setup is handed to Unity.
        assertEquals(List.of("NativeBindingObject.StoreKitManager_CallBack_Resume(" + purchaseJson("sig-1") + ")"),
                unityMessages());
    }

    @Test
    public void withoutBillingServiceIsNotAvailable() throws Exception {
        // This test adds no bind mapping, so the bind fails.
        plugin.init(true);
        awaitLog("Setup finished.");

        assertFalse(plugin.isAvailable());
        assertTrue(logged("Problem setting up in-app billing"));
    }

    @Test
    public void purchaseResultGoesToUnity() throws Exception {
        initWithStore();
        plugin.purchaseProduct("gem_10", "payload-1");
        // The request code is read from the intent sender that the helper started, not assumed.
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        Intent paid = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", GEM).putExtra("INAPP_DATA_SIGNATURE", "sig-2");

        // A result with a mismatched code must reach nobody, so nothing goes to Unity.
        shadowOf(activity).callOnActivityResult(requestCode + 1, Activity.RESULT_OK, paid);
        assertEquals(List.of(), unityMessages());

        shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_OK, paid);
        assertEquals(List.of("NativeBindingObject.StoreKitManager_CallBack_Success(" + purchaseJson("sig-2") + ")"),
                unityMessages());
    }

    @Test
    public void cancelledPurchaseSendsEmptyError() throws Exception {
        initWithStore();
        plugin.purchaseProduct("gem_10", "payload-1");
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                Activity.RESULT_CANCELED, new Intent());

        // A cancelled purchase sends an Error message with an empty argument.
        assertEquals(List.of("NativeBindingObject.StoreKitManager_CallBack_Error()"), unityMessages());
    }

    @Test
    public void consumeRemovesOwnedPurchaseAndRefusesTheRest() throws Exception {
        store.addOwnedPurchase("token-1", GEM, "sig-1");
        initWithStore();

        plugin.consumeProduct(GEM);
        awaitLog("End consumption flow.");
        assertFalse(logged("Error while consuming"));

        // The first consume removed the owned token, so this second consume of the same purchase
        // must fail.
        plugin.consumeProduct(GEM);
        awaitLog("Error while consuming");
        assertTrue(logged("Error while consuming"));

        // Checked without awaitLog, so the parse failure must already be logged when the call
        // returns.
        plugin.consumeProduct("not json");
        assertTrue(logged("Failed to parse purchase data.not json"));
    }
}
