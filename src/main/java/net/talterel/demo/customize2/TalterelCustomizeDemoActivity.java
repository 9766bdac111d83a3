/*
 * Starts the Unity player activity and sets up the ad SDK in onCreate. AdcController is
 * initialized with this activity before a config carrying the SAD and SUID values is applied. The
 * static talterel method later opens the ad list activity on the current Unity activity, but only
 * if AdcController reports an instance.
 */
package net.talterel.demo.customize2;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import net.talterel.demo.customize.activity.TalterelCustomizeDemoViewListActivity;
import net.talterel.sdk.AdcController;
import net.talterel.sdk.config.AdcConfig;
import net.talterel.sdk.exception.AdcSecurityException;

public class TalterelCustomizeDemoActivity extends UnityPlayerActivity {
 	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("", "==onCreate");

		// An AdcSecurityException from either call is only printed, so creation continues and no
		// config is applied.
		try {
			AdcController.initialize( this );

			// 固有設定
			final AdcConfig co = new AdcConfig();
			// ここにSADをセットしてください。
			co.setSad("TEST-SAD");
			co.setSuid("TEST-SUID");

			AdcController.setConfig(co);
		} catch (AdcSecurityException e) {
			e.printStackTrace();
		}
	}
	
	 public static void talterel(){
		  Log.d("OverrideActivity", "==onCreate called!");
			// The Runnable runs on the current Unity activity's UI thread whatever thread calls
			// talterel.
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Log.d("OverrideActivity", "runOnUiThread" );

                        // Without an AdcController instance the list is not shown; only an error
                        // is logged.
                        if (AdcController.isInstance()) {
                                Log.d("OverrideActivity", "==show" );
                                Intent i = new Intent( UnityPlayer.currentActivity, TalterelCustomizeDemoViewListActivity.class);
                                UnityPlayer.currentActivity.startActivity(i);
                            } else {
                                Log.d("OverrideActivity", "error" );
                            }
					}
			});
	 }
	 
}
