/*
 * Runs a scripted session under Robolectric that prints what happens instead of asserting. It
 * binds BillingStandInService as the store service and walks IABPlugin through init, a cancelled
 * purchase and a consume. It then opens the ad list the way
 * TalterelCustomizeDemoActivity.talterel() requests it, reading ads from the file named by the
 * talterel.ads property, and prints each row and the footer.
 */
package jp.co.cytabex.junshokusaraba;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.vending.billing.BillingStandInService;
import com.unity3d.player.UnityPlayer;

import jp.co.calrabex.IABActivity;
import jp.co.calrabex.iab.IABPlugin;

import net.talterel.demo.customize.activity.TalterelCustomizeDemoViewListActivity;
import net.talterel.demo.customize2.R;
import net.talterel.demo.customize2.TalterelCustomizeDemoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the part of Unity's scripts (and of Google Play's store screen) under
 * Robolectric, calling the plug-ins as the game does.
 * mvn -B test -Dtest=GameStartExample -Dtalterel.ads=ads.txt
 */
@RunWith(RobolectricTestRunner.class)
public class GameStartExample {
    @Test
    public void start() throws Exception {
        // Sends every log line, including the plugin's Unity messages, to the console.
        ShadowLog.stream = System.out;
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", BillingStandInService.class.getName()),
                Robolectric.setupService(BillingStandInService.class).onBind(null));

        // In-app billing
        Activity iabActivity = Robolectric.buildActivity(IABActivity.class).setup().get();
        // settle then lets setup and the billing calls made on background threads report back.
        IABPlugin.getInstance().init(true);
        settle();
        System.out.println("isAvailable: " + IABPlugin.getInstance().isAvailable());
        // The store screen is started through startIntentSenderForResult, which Robolectric
        // records instead of showing.
        IABPlugin.getInstance().purchaseProduct("coin_100", "payload-1");
        // The store's purchase screen is closed without paying.
        shadowOf(iabActivity).callOnActivityResult(shadowOf(iabActivity).getLastIntentSenderRequest().requestCode,
                Activity.RESULT_CANCELED, new Intent());
        // No purchase was added to the service, so this consume shows how an unknown token is
        // handled.
        IABPlugin.getInstance().consumeProduct("{\"productId\":\"coin_100\",\"purchaseToken\":\"token-1\"}");
        settle();

        // The ad list
        Robolectric.buildActivity(TalterelCustomizeDemoActivity.class).setup();
        TalterelCustomizeDemoActivity.talterel();
        // The list activity is built from the intent that talterel() started from
        // UnityPlayer.currentActivity, so it gets that intent's extras.
        ListActivity list = Robolectric.buildActivity(TalterelCustomizeDemoViewListActivity.class,
                shadowOf(UnityPlayer.currentActivity).getNextStartedActivity()).setup().get();
        // settle idles the main looper for about half a second (20 rounds of 25 ms) so the ad rows
        // can arrive.
        settle();
        ListAdapter rows = list.getListAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Rows come straight from the adapter without a convertView, so every row prints,
            // including rows that are off screen.
            View row = rows.getView(i, null, list.getListView());
            System.out.println("row: " + ((TextView) row.findViewById(R.id.talterel_list_view_appName)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.talterel_list_view_description)).getText());
        }
        System.out.println("footer: " + ((TextView) list.findViewById(R.id.talterel_list_view_FooterTextView)).getText());
    }

    /** Lets the billing helper's background calls finish and their callbacks run. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }
}
