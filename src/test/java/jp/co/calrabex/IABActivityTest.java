/*
 * Checks that IABActivity's lifecycle governs the IABPlugin singleton: it exists once the activity
 * is set up and is gone after destroy.
 */
package jp.co.calrabex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import jp.co.calrabex.iab.IABPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IABActivityTest {
    @Test
    public void createMakesThePluginAndDestroyDropsIt() {
        ActivityController<IABActivity> controller = Robolectric.buildActivity(IABActivity.class).setup();
        assertNotNull(IABPlugin.getInstance());

        // The activity passes through pause and stop first, so destroy follows the normal
        // lifecycle order.
        controller.pause().stop().destroy();
        assertNull(IABPlugin.getInstance());
    }
}
