/*
 * Wraps the Google Play billing helper so the app can buy one product at a time or restore owned
 * products, and reports outcomes to a CompleteListener. A purchase or restore stores its callback
 * addresses in fields, starts an asynchronous helper call, and the matching finished callback
 * reports the result and then clears those fields. A non-null mProductId marks a purchase in
 * progress and a non-zero mRestoreFinishCallbackAddress marks a restore, so each blocks the other.
 * Successful purchases may be checked against a verification server before being reported as
 * PURCHASED.
 */
package com.evriren.billing_old;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.evriren.GSRequest;
import com.evriren.billing_old.util.IabHelper;
import com.evriren.billing_old.util.IabResult;
import com.evriren.billing_old.util.Inventory;
import com.evriren.billing_old.util.Purchase;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultPurchaseObserver implements BasePurchaseObserver,
        IabHelper.OnIabPurchaseFinishedListener,
        IabHelper.QueryInventoryFinishedListener {
    protected static final String TAG = "amt_Bil";

    /**
     * Stays null if setup threw and is nulled again by destroy, which is why destroy and
     * onActivityResult check it.
     */
    IabHelper mHelper = null;
    /**
     * Starts false and only becomes true when asynchronous setup reports success, so buy and
     * restore calls made before then are refused.
     */
    boolean mSupported = false;

    /**
     * Receives every purchase and restore outcome; if it is null, outcomes are not reported but
     * the pending state is still cleared.
     */
    private  CompleteListener mComleteListener = null;
    /**
     * Non-null only between a started purchase and its finished callback; isPurchasing reads this.
     */
    private  String mProductId = null;
    private  int mCompleteCallbackAddress = 0;
    private  int mRestoreFinishCallbackAddress = 0;

    public DefaultPurchaseObserver(final AMTActivity activity) {
        this.mSupported = false;
        try {
            mHelper = new IabHelper(activity, activity.getAppPublicKey());
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    mSupported = result.isSuccess();
                    if (!mSupported) {
                        AMTActivity.log(TAG, "Problem setting up In-app Billing: "
                                + result);
                        AMTRoot.showMessageBox("Warning",
                                "Purchasing not supported", 0);
                    }
                }
            });
        } catch (Exception e) {
            mSupported = false;
            mHelper = null;
            AMTActivity.log(TAG, "Exception was thrown while setting up In-app Billing: "
                            + e.getLocalizedMessage());
            AMTRoot.showMessageBox("Warning", "Purchasing not supported", 0);
        }
    }

    @Override
    public void destroy() {
        if (mHelper != null)
            mHelper.dispose();
        mHelper = null;
    }

    @Override
    public void start(AMTActivity activity) {
    }

    @Override
    public void stop() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper != null)
            mHelper.handleActivityResult(requestCode, resultCode, data);

    }

    @Override
    public boolean isPurchasing() {
        return mProductId != null;
    }

    @Override
    public boolean startBuy(String productId, int completeCallbackAddress) {
        if (!mSupported) {
            AMTActivity.log(TAG, "Purchase not supported!");
            return false;
        }

        // A second buy while one is pending returns true without starting another flow, so the
        // caller cannot tell it apart from a fresh start.
        if (isPurchasing()) {
            AMTActivity.log(TAG, "Buying process already started for productId: "
                            + mProductId);
            return true;
        }

        if (mRestoreFinishCallbackAddress != 0) {
            AMTActivity.log(TAG, "Restoring purchases not complete yet");
            return false;
        }

        if (completeCallbackAddress == 0) {
            AMTActivity
                    .log(TAG, "Couldn't start purchase, invalid callback address!");
            return false;
        }

        AMTActivity activity = AMTActivity.get();
        if (activity == null) {
            return false;
        }

        // The state is set before launching so the finished callback can use mProductId as the
        // item when it gets no Purchase.
        mProductId = productId;
        mCompleteCallbackAddress = completeCallbackAddress;

        AMTActivity.log(TAG, "buying: " + mProductId);

        try {
            mHelper.launchPurchaseFlow(activity, mProductId, 7552741,
                    this, "some_payload");
        } catch (Exception e) {
            AMTActivity.log(TAG, "Fail to start purchase for '" + mProductId
                    + "', exception occured: " + e.getLocalizedMessage());
            // Rolls the pending state back so isPurchasing is false again and a later buy or
            // restore is not blocked.
            mProductId = null;
            mCompleteCallbackAddress = 0;
            return false;
        }

        return true;
    }

    @Override
    public boolean restorePurchases(int completeCallbackAddress, int restoreFinishCallback) {
        if (!mSupported) {
            AMTActivity.log(TAG, "Purchase not supported!");
            return false;
        }

        if (restoreFinishCallback == 0) {
            AMTActivity.log(TAG,
                    "Couldn't start restore, invalid callback address!");
            return false;
        }

        // A non-zero mCompleteCallbackAddress alone also counts as busy, since it stays set until
        // the purchase or inventory callback clears it.
        if (isPurchasing() || mCompleteCallbackAddress != 0 || mRestoreFinishCallbackAddress != 0) {
            AMTActivity.log(TAG, "Couldn't restore, because purchasing process already started!");
            return false;
        }

        mCompleteCallbackAddress = completeCallbackAddress;
        mRestoreFinishCallbackAddress = restoreFinishCallback;

        AMTActivity.log(TAG, "Trying to restore purchases...");
        try {
            // Results arrive in onQueryInventoryFinished, which clears both callback addresses.
            mHelper.queryInventoryAsync(this);
        } catch (Exception e) {
            AMTActivity.log(TAG, "Fail to restore purchases, exception occured: " + e.getLocalizedMessage());
            mCompleteCallbackAddress = 0;
            mRestoreFinishCallbackAddress = 0;
            return false;
        }

        return true;
    }

    @Override
    public void setCompleteListener(CompleteListener listener) {
        mComleteListener = listener;
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        PurchaseState state;

        String item;
        // With no Purchase object, for example on a cancelled flow, the pending product id is used
        // as the item instead.
        if (purchase != null) {
            item = purchase.getSku();
        } else {
            item = mProductId;
        }
        state = result.isSuccess() ? PurchaseState.PURCHASED : PurchaseState.CANCELED;

        if (mComleteListener != null && item != null) {
            AMTActivity.log(TAG, "Purchase finished for item: " + item);
            AMTRoot.showMessageBox("Warning", "onIabPurchaseFinished, item is " + item + " state is " + state, 0);
            // Only a successful result is sent to the verification server; a rejected or failed
            // check downgrades the reported state to CANCELED.
            if (state == PurchaseState.PURCHASED) {
                if (!verifyWithAMTServer(purchase.getSignature(), purchase.getOriginalJson())) {
                    state = PurchaseState.CANCELED;
                }
            }
            mComleteListener.onPurchaseComplete(item, mCompleteCallbackAddress, state);
        }

        // Cleared whether or not the listener was notified, so a new purchase can start after any
        // outcome.
        mProductId = null;
        mCompleteCallbackAddress = 0;
        if (result.isFailure()) {
            AMTActivity.log(TAG, "Error purchasing: " + result);
        }
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
        // On failure only an error box is shown; no items and no restore-finished callback are
        // reported, but the addresses below are still reset.
        if (result.isFailure()) {
            AMTRoot.showMessageBox("Error", "Error restore purchasing: " + result, 0);
        } else {
            if (mComleteListener != null) {
                List<String> purchasedItems = inv.getAllOwnedSkus();
                // Each owned SKU is reported as RESTORED with the same complete callback address
                // before the single finish notification.
                for (int i = 0; i < purchasedItems.size(); ++i) {
                    mComleteListener
                            .onPurchaseComplete(purchasedItems.get(i), mCompleteCallbackAddress,
                                    PurchaseState.RESTORED);
                }
                if (mRestoreFinishCallbackAddress != 0) {
                    mComleteListener.onRestorePurchasesFinish(
                            mRestoreFinishCallbackAddress,
                            false);
                }
                AMTActivity.log(TAG, "Restore transactions finished");
            }
        }

        mCompleteCallbackAddress = 0;
        mRestoreFinishCallbackAddress = 0;
    }

    /**
     * Returns true without contacting a server when the verify URL is empty, so purchases then
     * count as verified; otherwise it returns false on any exception or a negative answer.
     */
    boolean verifyWithAMTServer(String signature, String signedData) {
        String url = AMTRoot.getVerifyReceiptUrl();
        if (url.length() > 0) {
            AMTActivity.log(TAG, "VerifyPurchaseTask.serverVerifyUse == true");
            try {
                String signatureBase64 = Base64.encodeToString(
                        signature.getBytes(), Base64.DEFAULT);
                AMTActivity.log(TAG, "signatureBase64: " + signatureBase64);
                String signedDataBase64 = Base64.encodeToString(
                        signedData.getBytes(), Base64.DEFAULT);
                AMTActivity.log(TAG, "signedDataBase64: " + signedDataBase64);

                Context context = AMTActivity.get().getApplicationContext();
                String bundleId = context.getPackageName();

                url += ".json";
                // Parameters are sent as one pipe-separated string of alternating keys and values,
                // with signature and signed data Base64 encoded.
                String urlParams = "signature_b64|" + signatureBase64
                        + "|signed_data_b64|" + signedDataBase64
                        + "|bundle_id|" + bundleId;

                VarifyGSListener onResponse = new VarifyGSListener();
                GSRequest.makeRequest(url, urlParams, 0, onResponse);

                // Block until the server answers
                while (!onResponse.isDone())
                    Thread.sleep(200);

                if (!onResponse.isVerified()) {
                    AMTActivity.log(TAG, "Server verify fail!");
                    return false;
                }
            } catch (Exception e) {
                AMTActivity.log(TAG, "Server verify exception: " + e.getLocalizedMessage());
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Collects the server reply for verifyWithAMTServer, which polls isDone and then reads
     * isVerified.
     */
    private static class VarifyGSListener extends GSRequest.SimpleListener {
        boolean mVerified = false;
        boolean mDone = false;

        @Override
        public void onResult(boolean succeed, byte[] response) {
            try {
                String jsonString = null;
                try {
                    jsonString = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                JSONObject jRoot = new JSONObject(jsonString);
                // Verification passes only if the request succeeded, the root "status" is true,
                // and the nested "result" object's "status" is also true; any missing key throws
                // and leaves mVerified false.
                boolean status = succeed && jRoot.getBoolean("status");
                if (status) {
                    JSONObject jResult = (JSONObject) jRoot.get("result");
                    mVerified = jResult.getBoolean("status");
                }
            } catch (JSONException e) {
                AMTActivity.log(TAG, "GSRequest response JSON error: " + e.getMessage());
            } catch (Exception e) {
                AMTActivity.log(TAG, "VarifyGSListener response error: " + e.getMessage());
            }
            // Set after all error handling so the polling loop in verifyWithAMTServer always ends
            // once a response arrives.
            mDone = true;
        }

        public boolean isVerified() {
            return mVerified;
        }

        public boolean isDone() {
            return mDone;
        }
    }
}
