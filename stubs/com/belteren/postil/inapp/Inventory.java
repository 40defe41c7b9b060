package com.belteren.postil.inapp;

/*
 * Stand-in for the in-app billing inventory (see IabHelper): it holds no purchase.
 */
public class Inventory {

    public boolean hasPurchase(String sku) {
        return false;
    }
}
