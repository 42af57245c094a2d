/* Stand-in for the Google Play billing client's IabHelper: an in-memory store that answers unpaid.
 * Setup succeeds, the catalogue is empty and no SKU is owned. A purchase flow opens a store screen
 * for result (activity.startActivityForResult with an Intent of action
 * "com.evriren.billing.util.STORE_SCREEN" and the caller's request code); when handleActivityResult
 * gets that request code, the flow ends bought only if test code marked the SKU bought and the
 * screen answered RESULT_OK, otherwise as cancelled by the user. A bought SKU stays owned (queries
 * list it, a new flow for it answers "item already owned") until it is consumed. The store is
 * static, like the one account of a device, and outlives a helper. Every listener is called later
 * on the main looper through a Handler, as the real client answers from its service connection;
 * after dispose pending answers are dropped and calls throw IllegalStateException. No key signs
 * anything here, so the public key is not used. The store can be changed from tests alone, through
 * TestStore in the test sources. */
package com.evriren.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IabHelper
{
	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private static final String STORE_ACTION = "com.evriren.billing.util.STORE_SCREEN";

	// Play billing response codes this store gives.
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_ERROR = 6;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	// Package-private, so that only TestStore, among the tests, changes them.
	static Map<String, SkuDetails> sCatalogue = new HashMap<String, SkuDetails>();
	static Set<String> sBought = new HashSet<String>();
	static Map<String, Purchase> sOwned = new LinkedHashMap<String, Purchase>();
	static boolean sSetupFails = false;

	private Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mSetupDone = false;
	private boolean mDisposed = false;

	// The purchase flow waiting for its store screen's result.
	private OnIabPurchaseFinishedListener mPurchaseListener = null;
	private int mRequestCode;
	private String mPurchaseSku;
	private String mPurchasePayload;

	public IabHelper(Context context, String base64PublicKey)
	{
	}

	public static String getResponseDesc(int code)
	{
		String desc;
		switch (code)
		{
			case RESULT_OK: desc = "OK"; break;
			case RESULT_USER_CANCELED: desc = "User Canceled"; break;
			case RESULT_ERROR: desc = "Error"; break;
			case RESULT_ITEM_ALREADY_OWNED: desc = "Item Already Owned"; break;
			case RESULT_ITEM_NOT_OWNED: desc = "Item not owned"; break;
			default: desc = "Unknown"; break;
		}
		return code + ":" + desc;
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		if (mDisposed)
			throw new IllegalStateException("IabHelper was disposed of, can't start setup.");
		final boolean fails = sSetupFails;
		post(new Runnable() {
			public void run() {
				mSetupDone = !fails;
				listener.onIabSetupFinished(fails ? new IabResult(RESULT_ERROR, "Billing service could not be set up.") : new IabResult(RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener)
	{
		queryInventoryAsync(true, null, listener);
	}

	/**
	 * The inventory holds every owned purchase and, when querySkuDetails is set, the catalogue
	 * details of the owned SKUs and of moreSkus.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		checkReady("queryInventory");
		post(new Runnable() {
			public void run() {
				Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();
				if (querySkuDetails)
				{
					Set<String> skus = new HashSet<String>(sOwned.keySet());
					if (moreSkus != null)
						skus.addAll(moreSkus);
					for (String sku : skus)
					{
						if (sCatalogue.containsKey(sku))
							details.put(sku, sCatalogue.get(sku));
					}
				}
				listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory refresh successful."), new Inventory(sOwned, details));
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		launchFlow(act, sku, requestCode, listener, extraData);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		launchFlow(act, sku, requestCode, listener, extraData);
	}

	private void launchFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData)
	{
		checkReady("launchPurchaseFlow");
		if (sOwned.containsKey(sku))
		{
			post(new Runnable() {
				public void run() {
					listener.onIabPurchaseFinished(new IabResult(RESULT_ITEM_ALREADY_OWNED, "Unable to buy item"), null);
				}
			});
			return;
		}
		mPurchaseListener = listener;
		mRequestCode = requestCode;
		mPurchaseSku = sku;
		mPurchasePayload = extraData;
		act.startActivityForResult(new Intent(STORE_ACTION), requestCode);
	}

	/**
	 * Returns false when the result is not for the purchase flow waiting here.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (mDisposed || mPurchaseListener == null || requestCode != mRequestCode)
			return false;
		final OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		final Purchase purchase;
		final IabResult result;
		if (resultCode == Activity.RESULT_OK && sBought.contains(mPurchaseSku))
		{
			purchase = new Purchase(mPurchaseSku, mPurchasePayload);
			sOwned.put(mPurchaseSku, purchase);
			result = new IabResult(RESULT_OK, "Success");
		}
		else
		{
			purchase = null;
			result = new IabResult(RESULT_USER_CANCELED, "User canceled.");
		}
		post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(result, purchase);
			}
		});
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		checkReady("consume");
		post(new Runnable() {
			public void run() {
				Purchase owned = sOwned.get(purchase.getSku());
				boolean consumed = owned != null && owned.mToken.equals(purchase.mToken);
				if (consumed)
					sOwned.remove(purchase.getSku());
				listener.onConsumeFinished(purchase, consumed ? new IabResult(RESULT_OK, "Successful consume of sku " + purchase.getSku()) : new IabResult(RESULT_ITEM_NOT_OWNED, "Error consuming sku " + purchase.getSku()));
			}
		});
	}

	public void dispose()
	{
		mDisposed = true;
		mSetupDone = false;
		mPurchaseListener = null;
	}

	private void checkReady(String operation)
	{
		if (mDisposed)
			throw new IllegalStateException("IabHelper was disposed of, can't " + operation + ".");
		if (!mSetupDone)
			throw new IllegalStateException("IAB helper is not set up, can't " + operation + ".");
	}

	private void post(final Runnable answer)
	{
		mHandler.post(new Runnable() {
			public void run() {
				if (!mDisposed)
					answer.run();
			}
		});
	}
}
