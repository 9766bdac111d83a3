/*
 * Stand-in for Google Play's in-app billing service, which is a host and not rebuilt here. It
 * answers as a store where nothing has been paid: billing is supported, nothing is owned, a buy
 * request gets an intent for the store's purchase screen, and consuming an item not owned is
 * refused. Only a test's own call to addOwnedPurchase makes an item owned.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingStandInService extends Service {
    static final int RESULT_OK = 0;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Owned purchases by token: { purchase data, signature }. */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

    /** For tests only: the store records a purchase as owned. */
    public void addOwnedPurchase(String purchaseToken, String purchaseData, String signature) {
        synchronized (owned) {
            owned.put(purchaseToken, new String[] { purchaseData, signature });
        }
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Unlike Play's version-3 service, which also supports subscriptions, this stub
            // answers "subs" with billing unavailable.
            return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE")
                    .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", RESULT_OK);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingStandInService.this, 0,
                    purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // Unlike Play's service, this ignores type and continuationToken and returns every
            // owned purchase in one page.
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            synchronized (owned) {
                for (String[] purchase : owned.values()) {
                    data.add(purchase[0]);
                    signatures.add(purchase[1]);
                }
            }
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", RESULT_OK);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return bundle;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (owned) {
                return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
