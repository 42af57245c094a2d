/*
 * Connects an in-app billing helper to a complete listener that passes results back to native
 * code, identified by an integer callback address. Each public request first calls startSession.
 * It rejects the call and reports empty arrays right away if setup has not succeeded, another
 * session is running, the callback is zero or purchase parameters are missing. Otherwise it
 * records the mode, callback and product. The helper's asynchronous callbacks add one entry per
 * purchase through applyPurchase, and closeSession delivers those entries and returns to
 * Mode.None. Consumable SKUs are consumed before they are reported, and product-info queries save
 * owned purchases for collectForgotten.
 */
package com.evriren.billing;

import android.content.Intent;
import android.util.Base64;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.evriren.billing.util.IabHelper;
import com.evriren.billing.util.IabResult;
import com.evriren.billing.util.Inventory;
import com.evriren.billing.util.Purchase;
import com.evriren.billing.util.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DefaultPurchaseObserver implements BasePurchaseObserver, IabHelper.OnIabPurchaseFinishedListener, IabHelper.QueryInventoryFinishedListener
{
	private CompleteListener mCompleteListener;
	protected static final String TAG = "amt_Bil";
	IabHelper mHelper = null;
	/**
	 * Set only by the asynchronous setup callback, so requests made before setup finishes are
	 * rejected by startSession.
	 */
	boolean mSupported = false;
	
	enum Mode {None, Purchase, Restore, GetProductInfo, CollectForgotten};
	/**
	 * Mode.None means idle; any other value makes isBusy true and blocks new sessions.
	 */
	private Mode mMode;
	private String mProductId;
	/**
	 * Opaque value handed back to the listener unchanged; zero is both the reset value and the one
	 * startSession refuses.
	 */
	private int mFinishCallbackAddress;
	/**
	 * Owned purchases found during a product-info query, kept here until collectForgotten reports
	 * or consumes them.
	 */
	private ArrayList<Purchase> mForgottenPurchases;
	
	/**
	 * These four lists run in parallel: applyPurchase appends exactly one element to each, so
	 * index i describes the same purchase in all of them until closeSession clears them.
	 */
	private ArrayList<String> mPurchasingProductsData;
	private ArrayList<String> mPurchasingItemsData;
	private ArrayList<byte[]> mPurchasingReceiptsData;
	private ArrayList<PurchaseState> mPurchasingStatesData;
	
	@Override
	public void destroy() 
	{
		if( mHelper != null )
			mHelper.dispose();
		mHelper = null;
		mMode = Mode.None;
		mProductId = null;
		mFinishCallbackAddress = 0;
		mForgottenPurchases.clear();
		mPurchasingProductsData.clear();
		mPurchasingItemsData.clear();
		mPurchasingReceiptsData.clear();
		mPurchasingStatesData.clear();
	}

	@Override
	public void start(AMTActivity activity) {}

	@Override
	public void stop() {}

	@Override
	public void resume() {}

	@Override
	public void pause() {}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		// Forwards the activity result so the helper can finish a flow launched by
		// startPurchaseImpl and call onIabPurchaseFinished.
		if( mHelper != null )
			mHelper.handleActivityResult(requestCode, resultCode, intent);
	}
	
	public DefaultPurchaseObserver(final AMTActivity activity) 
	{
		mForgottenPurchases = new ArrayList<Purchase>();
		mPurchasingProductsData = new ArrayList<String>();
		mPurchasingItemsData = new ArrayList<String>();
		mPurchasingReceiptsData = new ArrayList<byte[]>();
		mPurchasingStatesData = new ArrayList<PurchaseState>();
		
		mSupported = false;
		// If helper construction or setup throws, billing stays disabled with a null helper, so
		// every later session is rejected.
		try
		{
			mHelper = new IabHelper(activity, activity.getAppPublicKey());
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
			{
				public void onIabSetupFinished(IabResult result)
				{
					mSupported = result.isSuccess();
					if (!mSupported) 
					{
						AMTActivity.log(TAG, "Problem setting up In-app Billing: " + result);
						AMTRoot.showMessageBox("Warning", "Purchasing not supported", 0);
					}
				}
			});
		}
		catch(Exception e)
		{
			mSupported = false;
			mHelper = null;
			AMTActivity.log(TAG, "Exception was thrown while setting up In-app Billing: " + e.getLocalizedMessage());
			AMTRoot.showMessageBox("Warning", "Purchasing not supported", 0);
		}
		mMode = Mode.None;
	}
	
	@Override
	public boolean isBusy() {
		return (mMode != Mode.None);
	}
	
	@Override
	public boolean requestProductInfo(String[] productData, int finishCallback) 
	{
		// On failure startSession has already reported empty arrays to the listener, so the caller
		// only needs false.
		if( !startSession(Mode.GetProductInfo, finishCallback, null, null) ) 
			return false;
		
		try
		{
			// Passing true with the product list asks the helper for SKU details too; the answer
			// arrives in the GetProductInfo branch of onQueryInventoryFinished.
			mHelper.queryInventoryAsync(true, Arrays.asList(productData), this);
		}
		catch(Exception e)
		{
			AMTActivity.log(TAG, "Fail to request product info, exception occured: " + e.getLocalizedMessage());
			closeSession();
		}
		// Returns true even if the query threw, because the session was opened and then closed.
		return true;
	}

	public boolean startPurchaseImpl(String productId, String developerPayload, int finishCallback, boolean isSubscription)
	{
		if( !startSession(Mode.Purchase, finishCallback, productId, developerPayload) )
			return false;
		
		try
		{
			if( isSubscription )
				mHelper.launchSubscriptionPurchaseFlow(AMTActivity.get(), productId, 7552741, this, developerPayload);
			else
				mHelper.launchPurchaseFlow(AMTActivity.get(), productId, 7552741, this, developerPayload);
		}
		catch(Exception e)
		{
			AMTActivity.log(TAG, "Fail to start purchase for '" + productId + "', exception occured: " + e.getLocalizedMessage());
			closeSession();
		}
		return true;
	}

	@Override
	public boolean startPurchase(String productId, String developerPayload, int finishCallback) 
	{
		return startPurchaseImpl(productId, developerPayload, finishCallback, false);
	}

	@Override
	public boolean restorePurchases(int finishCallback) 
	{
		if( !startSession(Mode.Restore, finishCallback, null, null) )
			return false;
		try
		{
			// Inventory without details; the Restore branch of onQueryInventoryFinished handles
			// it.
			mHelper.queryInventoryAsync(this);
		}
		catch(Exception e)
		{
			AMTActivity.log(TAG, "Fail to restore purchases, exception occured: " + e.getLocalizedMessage());
			closeSession();
		}
		return true;
	}

	@Override
	public boolean startSubscribe(String productId, String developerPayload, int finishCallback) {
		return startPurchaseImpl(productId, developerPayload, finishCallback, true);
	}

	@Override
	public boolean collectForgotten(int finishCallback) 
	{
		if( !startSession(Mode.CollectForgotten, finishCallback, null, null) )
			return false;
		
		try 
		{
			List<String> consumableItems = AMTActivity.get().getConsumablePurchases();
			ArrayList<Purchase> purchasesToConsume = new ArrayList<Purchase>();
			// Moves consumable purchases out of the list. Decrementing ii after a removal rechecks
			// the element that shifted down: with [A consumable, B], ii=0 removes A, B moves to
			// index 0, ii becomes -1 and then 0 again.
			for( int ii = 0; ii<mForgottenPurchases.size(); ii++ )
			{
				Purchase pur = mForgottenPurchases.get(ii);
				if( consumableItems != null && consumableItems.contains(pur.getSku()) )
				{
					purchasesToConsume.add(pur);
					mForgottenPurchases.remove(ii);
					ii--;
				}
			}
			
			// The mode is CollectForgotten, so applyPurchase records these as PURCHASED, not
			// RESTORED.
			for( int ii = 0; ii < mForgottenPurchases.size(); ii++ )
			{
				Purchase purchase = mForgottenPurchases.get(ii);
				applyPurchase(true, purchase);
			}
			
			// When consuming, the session closes later in the consume callback, and entries added
			// above wait in the lists until then.
			if( purchasesToConsume.size() > 0 )
				consumePurchasesAndCloseSession(purchasesToConsume);
			else
				closeSession();
			
			mForgottenPurchases.clear();
		}
		catch(Exception e)
		{
			AMTActivity.log(TAG, "Fail to collect forgotten purchases, exception occured: " + e.getLocalizedMessage());
			closeSession();
		}
		return true;
	}
	
	@Override
	public void setCompleteListener(CompleteListener listener) {
		mCompleteListener = listener;
	}
	
	private void applyPurchase(boolean isSuccess, Purchase purchase)
	{
		// With no Purchase object, as when a flow fails, the product requested at session start is
		// used.
		String productId = (purchase != null ? purchase.getSku() : mProductId);
		
		String developerPayload = "";
		String receipt = "";
		PurchaseState state = PurchaseState.CANCELED;
		// A null product still produces a CANCELED entry with empty payload and receipt, which
		// keeps the parallel lists aligned.
		if( productId != null )
		{
			if( isSuccess )
			{
				// Only Restore yields RESTORED; a success in Purchase or CollectForgotten mode
				// yields PURCHASED.
				if( mMode == Mode.Restore)
					state = PurchaseState.RESTORED;
				else
					state = PurchaseState.PURCHASED;
			}
			else
			{
				state = PurchaseState.CANCELED;
			}
			
			if( purchase != null )
			{
				developerPayload = purchase.getDeveloperPayload();
				byte[] sig = purchase.getSignature().getBytes();
				byte[] data = purchase.getOriginalJson().getBytes();
				// Base64.DEFAULT wraps long output with line breaks, so the receipt can contain
				// newlines.
				String sSig = Base64.encodeToString(sig, Base64.DEFAULT);
				String sData = Base64.encodeToString(data, Base64.DEFAULT);
				// receipt: base64 signature and base64 signed data, separated by '|'
				receipt = sSig + "|" + sData;
			}
		}
			
		mPurchasingProductsData.add(productId);
		mPurchasingStatesData.add(state);
		mPurchasingItemsData.add(developerPayload);
		// Without a purchase the receipt is a zero-length byte array.
		mPurchasingReceiptsData.add(receipt.getBytes());
	}
	
	private void consumePurchasesAndCloseSession(List<Purchase> purchasesToConsume)
	{
		String products = "";
		for( int ii = 0; ii<purchasesToConsume.size(); ii++ )
			products += purchasesToConsume.get(ii).getSku() + " ";
		AMTActivity.log(TAG, "Consuming start for mode: '" + mMode + "' and products: " + products);
		mHelper.consumeAsync(purchasesToConsume,new IabHelper.OnConsumeMultiFinishedListener() 
		{
			@Override
			public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) 
			{
				AMTActivity.log(TAG, "Consuming finished for mode: " + String.valueOf(mMode));
				// Each purchase is applied with the success of its own consume, so a failed
				// consume is reported as CANCELED.
				for( int ii = 0; ii<purchases.size(); ii++ )
				{
					Purchase purchase = purchases.get(ii);
					IabResult result = results.get(ii);
					if( result.isFailure() )
						AMTActivity.log(TAG, "Consuming error: " + result + " for product: " + (purchase != null ? purchase.getSku() : "null"));
					applyPurchase(result.isSuccess(), purchase);
				}
				
				// Closing here also delivers entries applied before consumption began, such as
				// non-consumables during a restore.
				closeSession();
			}
		});
	}
	
	/**
	 * Every check runs and logs independently, so one call can log several reasons before it is
	 * rejected.
	 */
	boolean startSession(Mode newMode, int newFinishCallbackAddress, String newProductId, String developerPayload)
	{
		AMTActivity.log(TAG, "Starting session for mode '" + newMode + "'" + (newProductId != null ? " and product '" + newProductId + "'" : ""));
		boolean isFail = false;
		
		if( !mSupported )
		{
			AMTActivity.log(TAG, "Couldn't start session, purchasing not supported!");
			isFail = true;
		}
		
		if( isBusy() )
		{
			AMTActivity.log(TAG, "Couldn't start session, because purchase manager is busy! Mode: " + mMode);
			isFail = true;
		}
		
		// Mode.None is refused here, so it can only be reached by closing a session.
		if( newMode != Mode.Purchase && newMode != Mode.Restore && newMode != Mode.GetProductInfo && newMode != Mode.CollectForgotten )
		{
			AMTActivity.log(TAG, "Couldn't start session, invalid mode!");
			isFail = true;
		}
		
		if( newFinishCallbackAddress == 0 )
		{
			AMTActivity.log(TAG, "Couldn't start session, invalid callback address!");
			isFail = true;
		}
		
		// The payload may be empty but not null. Subscriptions also pass this check because
		// startSubscribe opens a Purchase session.
		if( newMode == Mode.Purchase && (newProductId == null || newProductId.isEmpty() || developerPayload == null) )
		{
			AMTActivity.log(TAG, "Invalid params for purchasing!");
			isFail = true;
		}
		
		AMTActivity activity = AMTActivity.get();
		if( activity == null )
		{
			AMTActivity.log(TAG, "Couldn't continue, activity not exists!");
			isFail = true;
		}
		
		if( isFail )
		{
			if( mCompleteListener != null )
			{
				// Failures are reported with the callback passed in, not the stored one, so a
				// running session's callback is left alone.
				if( newMode == Mode.Purchase || newMode == Mode.CollectForgotten || newMode == Mode.Restore )
					mCompleteListener.onPurchaseFinish(new String[0],new PurchaseState[0],new String[0],new byte[0][],newFinishCallbackAddress);
				else if( newMode == Mode.GetProductInfo )
					mCompleteListener.onRequestProductInfoFinish(new String[0],new String[0],new String[0],newFinishCallbackAddress);
				else
					AMTActivity.log(TAG, "Fail to call callback. Unknown mode: " + newMode);
			}
			else
				AMTActivity.log(TAG, "Fail to call callback. Complete listener does not exists!");
			return false;
		}
		
		// State is written only after every check passes, so a call rejected while busy cannot
		// overwrite the active session.
		mMode = newMode;
    	mFinishCallbackAddress = newFinishCallbackAddress;
		mProductId = newProductId;
		return true;
	}
	
	private void closeSession()
	{
		try
		{
			// GetProductInfo is not reported here; that path calls onRequestProductInfoFinish
			// itself before closing.
			if( mCompleteListener != null && (mMode == Mode.Purchase || mMode == Mode.Restore || mMode == Mode.CollectForgotten) )
				mCompleteListener.onPurchaseFinish(mPurchasingProductsData.toArray(new String[mPurchasingProductsData.size()]),
					mPurchasingStatesData.toArray(new PurchaseState[mPurchasingStatesData.size()]),
					mPurchasingItemsData.toArray(new String[mPurchasingItemsData.size()]),
					mPurchasingReceiptsData.toArray(new byte[mPurchasingReceiptsData.size()][]),
					mFinishCallbackAddress);
		}
		catch(Exception e)
		{
			// Listener exceptions are caught so the reset below always runs; otherwise mMode would
			// stay busy and block every later session.
			e.printStackTrace();
			AMTActivity.log(TAG, "Exception '" + e.getLocalizedMessage() + "' was thrown while call complete listener!");
		}
		mPurchasingProductsData.clear();
		mPurchasingStatesData.clear();
		mPurchasingItemsData.clear();
		mPurchasingReceiptsData.clear();
		
		mFinishCallbackAddress = 0;
		mProductId = null;
		mMode = Mode.None;
	}


	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
	{
		try
		{
			String productId = (purchase != null ? purchase.getSku() : mProductId);
			// With no known product the session closes, and Purchase mode then reports empty
			// arrays.
			if( productId == null )
				closeSession();
			else
			{
				AMTActivity.log(TAG, "Purchase finished for product: " + (productId != null ? productId : "null"));
				
				// Only a successful purchase of a consumable SKU is consumed first; the return is
				// there because the consume callback closes the session.
				if( purchase != null && result.isSuccess() )
				{
					List<String> consumableItems = AMTActivity.get().getConsumablePurchases();
					if( consumableItems != null && consumableItems.contains(productId) )
					{
						consumePurchasesAndCloseSession(Arrays.asList(purchase));
						return;
					}
				}
				else
					AMTActivity.log(TAG, "Error purchasing: " + result);
				// A failed result gives a CANCELED entry for the product.
				applyPurchase(result.isSuccess(), purchase);
				closeSession();
			}
		}
		catch(Exception e)
		{
			AMTActivity.log(TAG, "Exception '" + e.getLocalizedMessage() + "' was thrown while call onIabPurchaseFinished!");
			closeSession();
		}
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) 
	{
		if( mCompleteListener == null )
			AMTActivity.log(TAG, "Fail to prcess onQueryInventoryFinished! mCompleteListener == null!");
		else if( mMode == Mode.GetProductInfo )
		{
			try
			{
				if( result.isFailure() )
					AMTActivity.log(TAG, "Get product info request was failed: " + result);
				if( inv != null )
				{
					// The arrays are built from owned SKUs, not from the requested list, so only
					// owned products get titles and prices.
					List<String> skus = inv.getAllOwnedSkus();
					String[] productIds = new String[skus.size()];
					String[] productTitles = new String[skus.size()];
					String[] productPrices = new String[skus.size()];
					for( int ii = 0; ii < skus.size(); ii++ )
					{
						productIds[ii] = skus.get(ii);
						if( inv.hasPurchase(productIds[ii]) )
						{
							Purchase pur = inv.getPurchase(productIds[ii]);
							// indexOf relies on Purchase equality to skip purchases already saved
							// by an earlier query.
							if( pur != null && mForgottenPurchases.indexOf(pur) < 0 )
							{
								AMTActivity.log(TAG, "Forgotten purchase found for product: " + productIds[ii]);
								mForgottenPurchases.add(pur);
							}
						}
						if( inv.hasDetails(productIds[ii]) )
						{
							SkuDetails details = inv.getSkuDetails(productIds[ii]);
							productTitles[ii] = details.getTitle();
							productPrices[ii] = details.getPrice();
						}
						else
						{
							// Empty strings for missing details keep all three arrays the same
							// length.
							productPrices[ii] = "";
							productTitles[ii] = "";
						}
					}
					// Reported directly because closeSession sends nothing for this mode.
					mCompleteListener.onRequestProductInfoFinish(productIds, productTitles, productPrices, mFinishCallbackAddress);
				}
				else
					mCompleteListener.onRequestProductInfoFinish(new String[0],new String[0],new String[0],mFinishCallbackAddress);
				closeSession();
			}
			catch(Exception e)
			{
				AMTActivity.log(TAG, "Exception '" + e.getLocalizedMessage() + "' was thrown while call onQueryInventoryFinished for restore!");
				mCompleteListener.onRequestProductInfoFinish(new String[0],new String[0],new String[0],mFinishCallbackAddress);
				closeSession();
			}
		}
		else if( mMode == Mode.Restore )
		{
			try
			{
				if( result.isFailure() )
					AMTActivity.log(TAG, "Restore request was failed: " + result);
				if( inv != null )
				{
					List<String> purchasesProductIds = inv.getAllOwnedSkus();
					List<String> consumableItems = AMTActivity.get().getConsumablePurchases();
					ArrayList<Purchase> purchasesToConsume = new ArrayList<Purchase>();
					// Owned consumables are gathered for consumption, and the rest are applied at
					// once as RESTORED.
					for( int ii = 0; ii < purchasesProductIds.size(); ii++ )
					{
						String productId = purchasesProductIds.get(ii);
						if( inv.hasPurchase(productId) )
						{
							Purchase purchase = inv.getPurchase(productId);
							if( consumableItems != null && consumableItems.contains(productId) )
								purchasesToConsume.add(purchase);
							else
								applyPurchase(true, purchase);
						}
					}
					if( purchasesToConsume.size() > 0 )
					{
						// The return skips the closeSession below, since the consume callback
						// closes once all results are in.
						consumePurchasesAndCloseSession(purchasesToConsume);
						return;
					}
				}
				closeSession();
			}
			catch(Exception e)
			{
				AMTActivity.log(TAG, "Exception '" + e.getLocalizedMessage() + "' was thrown while call onQueryInventoryFinished for restore!");
				closeSession();
			}
		}
	}
}
