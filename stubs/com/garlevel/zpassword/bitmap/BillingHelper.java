/*
 * Stand-in for the billing service (in-app billing is not rebuilt here). It answers unpaid:
 * setup succeeds, the inventory holds no purchase and a purchase flow ends in a failure result
 * with no purchase. The public key passed in is not used.
 */
package com.garlevel.zpassword.bitmap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class BillingHelper {

    public BillingHelper(Context context, String base64PublicKey) {
    }

    public void setDebugLogging(boolean enable) {
    }

    public void startSetup(SetupListener listener) {
        listener.onSetupFinished(new BillingResult(0, "Setup successful."));
    }

    public void queryInventoryAsync(InventoryListener listener) throws BillingException {
        listener.onInventoryLoaded(new BillingResult(0, "Inventory refresh successful."), new Inventory());
    }

    /** Ends as if the user cancelled (response 1), with no purchase. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener,
                                   String payload) throws BillingException {
        listener.onPurchaseFinished(new BillingResult(1, "User canceled."), null);
    }

    /** No purchase flow is ever pending, so no result is handled here. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }

    public static class BillingException extends Exception {
    }

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onInventoryLoaded(BillingResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase info);
    }
}
