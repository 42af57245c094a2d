/*
 * Lets the app buy or restore products through whichever purchase observer suits the build, and
 * passes outcomes back to the game. The constructor picks the observer and registers itself as its
 * CompleteListener; lifecycle calls are forwarded to it. Purchase results and restore completion
 * are posted to the game thread, where AMTRoot receives them.
 */
package com.evriren.billing_old;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;

public class PurchaseCenter_old implements BasePurchaseObserver.CompleteListener {
    protected static final String TAG = "amt_Bil";
    protected static final String RESTORE_KEY = "purchasesRestored";

    public static final int DIALOG_CANNOT_CONNECT_ID = 1;
    public static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

    private BasePurchaseObserver mPurchaseObserver = null;

    public PurchaseCenter_old(AMTActivity activity) {
        // Amazon builds get AmazonPurchaseObserver; every other build uses
        // DefaultPurchaseObserver.
        if (AMTRoot.isAmazonBuild()) {
            mPurchaseObserver = new AmazonPurchaseObserver(activity);
        } else {
            mPurchaseObserver = new DefaultPurchaseObserver(activity);
        }

        if (mPurchaseObserver != null)
            mPurchaseObserver.setCompleteListener(this);
    }

    public void destroy() {
        if (mPurchaseObserver != null)
            mPurchaseObserver.destroy();
    }

    public void start(AMTActivity activity) {
        if (mPurchaseObserver != null)
            mPurchaseObserver.start(activity);
    }

    public void stop() {
        if (mPurchaseObserver != null)
            mPurchaseObserver.stop();
    }

    public void resume() {
        if (mPurchaseObserver != null)
            mPurchaseObserver.resume();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPurchaseObserver != null)
            mPurchaseObserver.onActivityResult(requestCode, resultCode, data);
    }

    // ---------------------------------------------------------------------------------//
    // UI Utilities //
    // ---------------------------------------------------------------------------------//
    public static Dialog createDialog(int titleId, int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(AMTActivity.get());
        builder.setTitle(titleId);
        builder.setIcon(android.R.drawable.stat_sys_warning);
        builder.setMessage(messageId);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }

    public boolean startBuy(String productId, int completeCallbackAddress, int restoreFinishCallback) {
        // A non-zero restore callback turns the call into a restore and ignores productId; the
        // wait dialog shown here is hidden in onRestorePurchasesFinish.
        if (restoreFinishCallback != 0) {
            AMTRoot.setWaitDialogVisible(true);
            return mPurchaseObserver.restorePurchases(completeCallbackAddress, restoreFinishCallback);
        } else {
            return mPurchaseObserver.startBuy(productId, completeCallbackAddress);
        }
    }

    @Override
    public void onPurchaseComplete(final String itemId, final int completeCallbackAddress,
                                   final BasePurchaseObserver.PurchaseState state) {
        // Results are posted to the game thread because observers call this from their own
        // callback threads.
        AMTActivity.get().runInGameThread(new Runnable() {
            @Override
            public void run() {
                if (itemId != null) {
                    // Restored items are reported with code 2 and callback address 0; otherwise a
                    // purchase gives 0 and any other state gives 1, each with the caller's
                    // address.
                    if (state == BasePurchaseObserver.PurchaseState.RESTORED)
                        AMTRoot.onBuyFinish(itemId, 0, 2);
                    else
                        AMTRoot.onBuyFinish(itemId, completeCallbackAddress,
                                state == BasePurchaseObserver.PurchaseState.PURCHASED ? 0 : 1);
                }
            }
        });
    }

    @Override
    public void onRestorePurchasesFinish(final int finishCallbackAddress, final boolean withErrors) {
        // Hidden on the calling thread before the game-thread handoff, matching the dialog shown
        // when the restore started.
        AMTRoot.setWaitDialogVisible(false);

        AMTActivity.get().runInGameThread(new Runnable() {
            @Override
            public void run() {
                AMTRoot.onRestorePurchasesFinish(finishCallbackAddress, withErrors);
            }
        });
    }
}
