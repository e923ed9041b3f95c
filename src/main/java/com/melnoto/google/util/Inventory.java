/*
 * Holds owned purchases keyed by sku; IabHelper's inventory query fills it, and callers read it by
 * sku or as a list.
 */
package com.melnoto.google.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 已拥有 (尚未消耗) 的内购商品, 按 sku
 */
public class Inventory {

    Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    void addPurchase(Purchase p) {
        // A later purchase with the same sku replaces the earlier one; insertion order is kept for
        // getAllPurchases.
        mPurchaseMap.put(p.getSku(), p);
    }
}
