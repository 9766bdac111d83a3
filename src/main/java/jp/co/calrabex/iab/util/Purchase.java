/*
 * Holds one purchase of an in-app item. The constructor parses the service's purchase JSON once,
 * keeps the raw string and the signature, and reads productId and purchaseToken; the getters
 * return these values unchanged.
 */
package jp.co.calrabex.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, parsed from the purchase JSON that the billing service returns.
 */
public class Purchase {
    String mItemType;
    String mSku;
    String mToken;
    String mOriginalJson;
    String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        // Invalid JSON throws JSONException; missing fields become empty strings through
        // optString.
        JSONObject o = new JSONObject(mOriginalJson);
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
        mSignature = signature;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
