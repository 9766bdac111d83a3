package jp.co.calrabex;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import jp.co.calrabex.iab.IABPlugin;

public class IABActivity extends UnityPlayerActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("bukubuku", "IABActivity.onCreate");
        super.onCreate(savedInstanceState);

        // The plugin is recreated on every onCreate, so it holds this activity until onDestroy
        // disposes it.
        IABPlugin.createInstance(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Disposes the billing helper and drops the activity reference, so neither outlives the
        // activity.
        IABPlugin.destroyInstance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        IABPlugin iab = IABPlugin.getInstance();
        // Billing results go to the helper first. Results it does not claim reach the base class.
        // So does every result while the plugin or its helper is missing.
        if (iab == null || iab.mHelper == null || !iab.mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
