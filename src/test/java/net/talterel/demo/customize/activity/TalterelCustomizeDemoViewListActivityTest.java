/*
 * Exercises the ad list activity under Robolectric. serveAds writes a tab-separated ad file and
 * points the talterel.ads property at it, and openList starts the list the way
 * TalterelCustomizeDemoActivity.talterel() does. The tests check paging, taps, dialogs and the
 * watchdog through views, started intents and log lines. tearDown clears the property, so a test
 * that skips serveAds has no ad source, which unreachableAdSourceShowsInitDialogWhoseOkCloses
 * depends on.
 */
package net.talterel.demo.customize.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;

import net.talterel.demo.customize2.R;
import net.talterel.demo.customize2.TalterelCustomizeDemoActivity;
import net.talterel.sdk.data.AdcAdData;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The ad list, started as Unity starts it: TalterelCustomizeDemoActivity, then talterel().
 */
@RunWith(RobolectricTestRunner.class)
public class TalterelCustomizeDemoViewListActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // The property would otherwise carry over to later tests in the same JVM.
        System.clearProperty("talterel.ads");
    }

    /** count ads; the second is installed. */
    private void serveAds(int count, String extraLine) throws Exception {
        // Each line has eight tab-separated fields: article id, app id, market id, title,
        // description, icon URL, ad URL and installed flag.
        StringBuilder lines = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            // Example: i = 2 gives a2, app2, m2, Title 2, Desc 2, icon and ad paths ending in 2,
            // and true, making it the only installed ad.
            lines.append("a" + i + "\tapp" + i + "\tm" + i + "\tTitle " + i + "\tDesc " + i
                    + "\thttp://localhost/icon/" + i + "\thttp://localhost/ad/" + i + "\t" + (i == 2) + "\n");
        }
        File ads = folder.newFile();
        // extraLine follows the generated ads; tests pass a malformed line here to make the
        // request fail.
        Files.writeString(ads.toPath(), lines + extraLine);
        System.setProperty("talterel.ads", ads.getPath());
    }

    private static ActivityController<TalterelCustomizeDemoViewListActivity> openList() {
        Robolectric.buildActivity(TalterelCustomizeDemoActivity.class).setup();
        TalterelCustomizeDemoActivity.talterel();
        ActivityController<TalterelCustomizeDemoViewListActivity> list = Robolectric.buildActivity(
                TalterelCustomizeDemoViewListActivity.class,
                shadowOf(UnityPlayer.currentActivity).getNextStartedActivity()).setup();
        // Lets posted loading results reach the list before the test reads it.
        shadowOf(getMainLooper()).idle();
        return list;
    }

    private static String footerText(TalterelCustomizeDemoViewListActivity list) {
        return ((TextView) list.findViewById(R.id.talterel_list_view_FooterTextView)).getText().toString();
    }

    private static void tap(ListView listView, int viewId, int position) {
        // The clicked view is found by id inside the list, so header and footer taps go through
        // the list's own item-click handling.
        listView.performItemClick(listView.findViewById(viewId), position, 0);
        shadowOf(getMainLooper()).idle();
    }

    private static int buttonImage(View row) {
        // Reads the drawable resource the row's button image was created from, which tells a
        // tapped button from a plain one.
        return shadowOf(((ImageView) row.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void firstPageShowsAdsFooterAndOneImpressionEach() throws Exception {
        serveAds(12, "");
        TalterelCustomizeDemoViewListActivity list = openList().get();
        ListView listView = list.getListView();

        // Twelve ads are served but the first page shows only ten.
        assertEquals(10, list.getListAdapter().getCount());
        for (int i = 0; i < 10; i++) {
            View row = list.getListAdapter().getView(i, null, listView);
            assertEquals("Title " + (i + 1), ((TextView) row.findViewById(R.id.talterel_list_view_appName)).getText().toString());
            assertEquals("Desc " + (i + 1), ((TextView) row.findViewById(R.id.talterel_list_view_description)).getText().toString());
        }
        assertEquals("Show the next 10 apps", footerText(list));
        // One impression line per shown row under tag AdcController: 10, not 12.
        assertEquals(10, ShadowLog.getLogsForTag("AdcController").stream().filter(l -> l.msg.startsWith("impression")).count());
    }

    @Test
    public void footerLoadsNextPageAndReloadOrHeaderTapStartsOver() throws Exception {
        serveAds(12, "");
        TalterelCustomizeDemoViewListActivity list = openList().get();
        ListView listView = list.getListView();

        // The footer is the list's last position; tapping it loads the remaining 2 ads, making 12,
        // and the footer then says no more.
        tap(listView, R.id.talterel_list_view_footer, listView.getCount() - 1);
        assertEquals(12, list.getListAdapter().getCount());
        assertEquals("No more apps", footerText(list));

        // button1 reloads, going back to a first page of 10 that starts at Title 1.
        list.findViewById(R.id.button1).performClick();
        assertEquals(10, list.getListAdapter().getCount());
        assertEquals("Title 1", ((AdcAdData) list.getListAdapter().getItem(0)).getTitle());
        assertEquals("Show the next 10 apps", footerText(list));

        tap(listView, R.id.talterel_list_view_footer, listView.getCount() - 1);
        // After the footer loads page two again, tapping the header at position 0 also starts
        // over.
        tap(listView, R.id.talterel_list_view_header, 0);
        assertEquals(10, list.getListAdapter().getCount());
        assertEquals("Show the next 10 apps", footerText(list));
    }

    @Test
    public void adTapHighlightsButtonAndOpensItsUrl() throws Exception {
        serveAds(12, "");
        TalterelCustomizeDemoViewListActivity list = openList().get();
        ListView listView = list.getListView();

        // Child 0 is the header, so child 1 is the first ad, at list position 1.
        View first = listView.getChildAt(1);
        listView.performItemClick(first, 1, 0);
        assertEquals(R.drawable.talterel_button_tapped, buttonImage(first));
        // A plain ad opens its own ad URL.
        assertEquals("http://localhost/ad/1", shadowOf(list).getNextStartedActivity().getDataString());

        View installed = listView.getChildAt(2);
        // Tapping a second ad moves the highlight, and the first row's button goes back to plain.
        listView.performItemClick(installed, 2, 0);
        assertEquals(R.drawable.talterel_button, buttonImage(first));
        assertEquals(R.drawable.talterel_button_tapped, buttonImage(installed));
        // An installed ad opens a link built from its article, app and market ids plus an euid
        // parameter.
        assertEquals("http://localhost/installed?articleId=a2&appId=app2&marketId=m2&euid=TEST-SUID",
                shadowOf(list).getNextStartedActivity().getDataString());
    }

    @Test
    public void unreachableAdSourceShowsInitDialogWhoseOkCloses() {
        // Without serveAds the property is unset, so the init network dialog shows.
        TalterelCustomizeDemoViewListActivity list = openList().get();

        AlertDialog dialog = assertDialogShows(list, R.string.talterel_list_view_error_dialog_msg_init_network);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // OK on this dialog finishes the list.
        assertTrue(list.isFinishing());
    }

    @Test
    public void requestErrorShowsNetworkDialog() throws Exception {
        // The extra line has only two fields, so the request fails and the network dialog shows.
        serveAds(1, "a2\tbroken line\n");
        assertDialogShows(openList().get(), R.string.talterel_list_view_error_dialog_msg_network);
    }

    @Test
    public void closingTheListDismissesItsDialogAndLateCallbacksShowNone() throws Exception {
        serveAds(1, "a2\tbroken line\n");
        ActivityController<TalterelCustomizeDemoViewListActivity> list = openList();
        AlertDialog dialog = assertDialogShows(list.get(), R.string.talterel_list_view_error_dialog_msg_network);

        list.get().finish();
        list.pause().stop().destroy();
        assertFalse(dialog.isShowing());
        // Late timeout, error and unreachable callbacks after destroy must show no dialog; the
        // idle below runs anything they posted before the check.
        list.get().onAdcXMLRequestTimeout(new Exception("late"));
        list.get().onAdcXMLRequestError(new Exception("late"));
        list.get().onAdcRequestNotReachableStatusError();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    private static AlertDialog assertDialogShows(TalterelCustomizeDemoViewListActivity list, int messageId) {
        // Takes the latest dialog Robolectric recorded, so call this right after the action that
        // should show one.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(list.getString(messageId), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void pauseStartsAndResumeStopsTheWatchdog() throws Exception {
        serveAds(1, "");
        ActivityController<TalterelCustomizeDemoViewListActivity> list = openList();

        // Pausing starts the watchdog and resuming stops it; only the last
        // AdcConversionSendWatchdog log line is compared.
        list.pause();
        assertEquals("start", lastWatchdogLog());
        list.resume();
        assertEquals("stop", lastWatchdogLog());
    }

    private static String lastWatchdogLog() {
        var logs = ShadowLog.getLogsForTag("AdcConversionSendWatchdog");
        // Throws if the watchdog logged nothing.
        return logs.get(logs.size() - 1).msg;
    }
}
