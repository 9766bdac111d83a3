package jp.co.calrabex.iab.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases that the user owns.
 */
public class Inventory {
    List<Purchase> mPurchases = new ArrayList<Purchase>();

    public List<Purchase> getAllPurchases() {
        // This is the live list, not a copy.
        return mPurchases;
    }
}
