/*
 * Runs one in-app billing session at a time on top of IabHelper: a purchase, a subscription, a
 * restore, a product-info query or a report of forgotten purchases. Results go to a
 * CompleteListener along with the caller's callback address. startSession checks the request and
 * sets mMode. Each entry point then starts an async IabHelper call. Its callback,
 * onIabPurchaseFinished or onQueryInventoryFinished, gathers results through applyPurchase or the
 * requested-product lists. closeSession delivers those results and resets every per-session field
 * back to Mode.None. Setup is async, so every session is refused until setup reports success, and
 * onActivityResult must be forwarded for purchase flows to finish.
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

public class PurchaseCenter_impl_google implements PurchaseCenter_impl_base, IabHelper.OnIabPurchaseFinishedListener, IabHelper.QueryInventoryFinishedListener
{
	protected static final String TAG = "amt_Bil";
	
	/**
	 * Mode.None means idle. Any other value marks a session in flight, so isBusy and startSession
	 * use it as a lock against overlapping requests.
	 */
	enum Mode
    {
        None,
        Purchase,
        Restore,
        GetProductInfo,
        CollectForgotten
    };
    
    private IabHelper mHelper = null;
	
	/**
	 * Written only by the setup callback. It stays false until setup succeeds, so calls made right
	 * after construction are refused by startSession and consumePurchase.
	 */
	private boolean mSupported = false;

	/**
	 * mProductsToRequest holds SKUs still waiting to be queried. mProductsRequesting holds the
	 * batch of at most 15 currently being queried.
	 */
	private List<String> mProductsRequesting = new ArrayList<String>();
	private List<String> mProductsToRequest = new ArrayList<String>();
	
	/**
	 * These three lists are filled together by onQueryInventoryFinished, one entry per queried
	 * SKU, so index i of each describes the same product.
	 */
	private ArrayList<String> mProductsRequestedSkus = new ArrayList<String>();
	private ArrayList<String> mProductsRequestedTitles = new ArrayList<String>();
	private ArrayList<String> mProductsRequestedPrices = new ArrayList<String>();
	
	private CompleteListener mCompleteListener = null;
	
	private Mode mMode = Mode.None;
	private String mProductId;
	/**
	 * Token handed back with every listener call. 0 is refused as invalid and is also the value
	 * when no session is open.
	 */
	private int mFinishCallbackAddress = 0;
	/**
	 * Unlike the per-session lists, this one survives closeSession. It is emptied only by
	 * collectForgotten after reporting, or by destroy.
	 */
	private ArrayList<Purchase> mForgottenPurchases = new ArrayList<Purchase>();
	
	/**
	 * applyPurchase appends to all four lists at once, so they always have equal length and
	 * closeSession can turn them into matching arrays.
	 */
	private ArrayList<String> mPurchasingProductsData = new ArrayList<String>();
	private ArrayList<String> mPurchasingItemsData = new ArrayList<String>();
	private ArrayList<byte[]> mPurchasingReceiptsData = new ArrayList<byte[]>();
	private ArrayList<PurchaseState> mPurchasingStatesData = new ArrayList<PurchaseState>();
	
	public PurchaseCenter_impl_google(final AMTActivity activity)
	{
		mSupported = false;
		try
		{
			mHelper = new IabHelper(activity, activity.getAppPublicKey());
			// Setup reports through a callback, so mSupported stays false until it runs. A failed
			// setup shows a warning and leaves sessions disabled.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result) {
						mSupported = result.isSuccess();
						if (!mSupported)
						{
						    AMTActivity.log(TAG, "Problem setting up In-app Billing: " + result);
					    	AMTRoot.showMessageBox("Warning", 3 == result.getResponse() ? "Your version of Google Play is too old, please update!" : "Purchasing not supported", 0);
					    }
					}
			});
		}
		catch (Exception e)
		{
			// If the helper cannot be built, mHelper is null. Later calls depend on mSupported
			// being false so they never reach it.
			mSupported = false;
			mHelper = null;
			AMTActivity.log(TAG, "Exception was thrown while setting up In-app Billing: " + e.getLocalizedMessage());
	    	AMTRoot.showMessageBox("Warning", "Purchasing not supported", 0);
		}	
		
		mMode = Mode.None;
    }
    
    private void applyPurchase(boolean isPurchaseSucceed, Purchase info)
	{
	    // Without a Purchase object, the SKU comes from the session's mProductId, as when a
	    // purchase query found nothing.
	    String productId = "";
	    if (info != null)
	    	productId = info.getSku();
		else
			productId = mProductId;

		String itemId = "";
		String hash = "";
		PurchaseState purchaseState = PurchaseState.CANCELED;
		// A null SKU still appends an entry, with state CANCELED and an empty item id and receipt,
		// so the lists stay aligned.
		if (productId != null)
		{
			// Success becomes RESTORED only in Restore mode. In Purchase and CollectForgotten
			// modes it is PURCHASED.
			purchaseState = isPurchaseSucceed ? (mMode == Mode.Restore ? PurchaseState.RESTORED : PurchaseState.PURCHASED) : PurchaseState.CANCELED;
			if (info != null)
			{
				// The developer payload carries back the itemData that startPurchaseImpl passed
				// into the purchase flow.
				itemId = info.getDeveloperPayload();
				// The receipt is Base64 of the signature, then '|', then Base64 of the original
				// JSON. Base64.DEFAULT inserts line breaks, and the joined string is stored as
				// bytes in the platform default charset.
				hash = Base64.encodeToString(info.getSignature().getBytes(), Base64.DEFAULT) + "|" + Base64.encodeToString(info.getOriginalJson().getBytes(), Base64.DEFAULT);
			}
		}
			
		mPurchasingProductsData.add(productId);
		mPurchasingStatesData.add(purchaseState);
    	mPurchasingItemsData.add(itemId);
    	mPurchasingReceiptsData.add(hash.getBytes());
	}

	/**
	 * Delivers the gathered results for the current mode. It then always clears per-session state
	 * and returns to Mode.None, even if the listener throws, so the center can take a new session.
	 */
	private void closeSession()
	{
		try
		{
			if (mCompleteListener != null)
			{
				// Purchase, Restore and CollectForgotten report the four purchase lists, and
				// GetProductInfo reports the three requested lists. Mode.None sends nothing.
				if (mMode == Mode.Purchase || mMode == Mode.Restore || mMode == Mode.CollectForgotten)
					mCompleteListener.onPurchaseFinish(mPurchasingProductsData.toArray(new String[mPurchasingProductsData.size()]), mPurchasingStatesData.toArray(new PurchaseState[mPurchasingStatesData.size()]), mPurchasingItemsData.toArray(new String[mPurchasingItemsData.size()]), mPurchasingReceiptsData.toArray(new byte[mPurchasingReceiptsData.size()][]), mFinishCallbackAddress);
				else if (mMode == Mode.GetProductInfo)
					mCompleteListener.onRequestProductInfoFinish(mProductsRequestedSkus.toArray(new String[mProductsRequestedSkus.size()]), mProductsRequestedTitles.toArray(new String[mProductsRequestedTitles.size()]), mProductsRequestedPrices.toArray(new String[mProductsRequestedPrices.size()]), mFinishCallbackAddress);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			AMTActivity.log(TAG, "Exception '" + e.getLocalizedMessage() + "' was thrown while call complete listener!");
		}

		// Clearing the queue here means an error partway through a batched product-info request
		// drops the SKUs not yet queried.
		mProductsToRequest.clear();
		mProductsRequesting.clear();
		
		mProductsRequestedSkus.clear();
		mProductsRequestedTitles.clear();
		mProductsRequestedPrices.clear();
		
		mPurchasingProductsData.clear();
		mPurchasingStatesData.clear();
		mPurchasingItemsData.clear();
		mPurchasingReceiptsData.clear();
		
		mFinishCallbackAddress = 0;
		mProductId = null;
		mMode = Mode.None;
	}
    
	
	/**
	 * Moves up to 15 SKUs from the front of the queue into the current batch and queries them.
	 * onQueryInventoryFinished calls back here until the queue is empty, so 32 SKUs run as batches
	 * of 15, 15 and 2. It returns true in GetProductInfo mode even when the query threw and the
	 * session was closed.
	 */
	private boolean requestProductInfoImpl()
    {
		if (mMode == Mode.GetProductInfo)
		{
			try
			{
				 mProductsRequesting.clear();

				 while (mProductsRequesting.size() < 15 && mProductsToRequest.size() > 0)
				 {
					 mProductsRequesting.add(mProductsToRequest.get(0));
					 mProductsToRequest.remove(0);
					 //request no more than 15 product in one request.
				 }

				 // The true argument asks for SKU details as well as owned purchases, which
				 // supplies the titles and prices.
				 mHelper.queryInventoryAsync(true, mProductsRequesting, this);
			}
			catch (Exception e)
			{
				AMTActivity.log(TAG, "Fail to request impl product info, exception occured: " + e.getLocalizedMessage());
		    	closeSession();
			}
			return true;
		}

    	return false;
    }
	
	
    /**
     * Runs synchronously: closeSession fires the listener before this method returns, reporting
     * each stored forgotten purchase as PURCHASED.
     */
    public boolean collectForgotten(int callbackAddress)
    {		
		if (!startSession(Mode.CollectForgotten, callbackAddress, null, null))
		{
			return false;
		}
		
		try
		{
			for (int i = 0; i < mForgottenPurchases.size(); i++)
			{
				applyPurchase(true, mForgottenPurchases.get(i));
			}
			closeSession();	
			// Cleared only after closeSession has reported. If applyPurchase throws, the catch
			// closes the session and the purchases stay stored for a later call.
			mForgottenPurchases.clear();
		}
		catch (Exception e)
		{
			AMTActivity.log(TAG, "Fail to collect forgotten purchases, exception occured: " + e.getLocalizedMessage());
	    	closeSession();
		}
		
		return true;
    }
    
    /**
     * Uses no session, so it can run while another mode is active. It queries the inventory, finds
     * the purchase for productId and consumes it, answering through onPurchaseConsumed with the
     * given itemData and callback address.
     */
    public boolean consumePurchase(final String productId, final String itemData, final int callbackAddress)
    {
    	boolean isSuccess = true;

    	if (!mSupported)
		{
			AMTActivity.log(TAG, "Couldn't consume product, purchasing not supported!");
			isSuccess = false;
		}
    	if (callbackAddress == 0)
    	{
    		AMTActivity.log(TAG, "Couldn't consume product, invalid callback address!");
    		isSuccess = false;
    	}
    	if (AMTActivity.get() == null)
		{
			AMTActivity.log(TAG, "Couldn't consume product, activity not exists!");
			isSuccess = false;
		}
		
    	// Every validation failure is still reported to the listener as unsuccessful, so the
    	// caller's callback fires even when nothing starts.
    	if (!isSuccess)
		{
    		if (mCompleteListener != null)
    		{
    			mCompleteListener.onPurchaseConsumed(productId, false, itemData, callbackAddress);			
    		}
    		else
    		{
    			AMTActivity.log(TAG, "Fail to call callback. Complete listener does not exists!");
    		}
    		
    		return false;
		}
    	
    	try
		{
    		AMTActivity.log(TAG, "Consuming start for product: '" + productId);
    		// This query takes no SKU list. The result is checked only for productId.
    		mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
    									public void onQueryInventoryFinished(IabResult result, Inventory inventory)
    									{
    										if (result.isFailure()) 
    										{
    											AMTActivity.log(TAG, "Fail to request inventory for consume product: " + result);
    										}
    										
    										// A failed query may still supply an inventory. With
    										// no inventory, or no purchase for this SKU, the
    										// consume is reported as failed.
    										if (inventory != null && inventory.hasPurchase(productId))
            								{
            									Purchase info = inventory.getPurchase(productId);
            									    		
            									mHelper.consumeAsync(info,
            											new IabHelper.OnConsumeFinishedListener() {
            												public void onConsumeFinished(Purchase purchase, IabResult result)
            												{
            													if (result.isFailure())
            													{
            														AMTActivity.log(TAG, "Consuming error: " + result + " for product: " + ((purchase != null) ? purchase.getSku() : "null"));
            													}
                                                                
            													mCompleteListener.onPurchaseConsumed(productId, result.isSuccess(), itemData, callbackAddress);		            								
            												}
            									});
            								}
            								else
            								{
        										mCompleteListener.onPurchaseConsumed(productId, false, itemData, callbackAddress);            									
            								}
    									}
    								});
    		
    		return true;			
		}
		catch (Exception e)
		{
			AMTActivity.log(TAG, "Fail to consume product '" + productId + "', exception occured: " + e.getLocalizedMessage());
			mCompleteListener.onPurchaseConsumed(productId, false, itemData, callbackAddress);
		}
    	
    	return false;
    }

	/**
	 * Disposes the helper and resets state, including forgotten purchases, without calling the
	 * listener. A session in flight therefore ends with no callback.
	 */
	@Override
	public void destroy()
	{
		if (mHelper != null)
		{
			mHelper.dispose();
		}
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
    
    public boolean isBusy()
    {
        return (mMode != Mode.None);
    }
    
	/**
	 * Forwarding this lets IabHelper finish the purchase flow started with request code 7552 and
	 * then call onIabPurchaseFinished.
	 */
	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent data)
	{
		if (mHelper != null)
		{
			mHelper.handleActivityResult(requestCode, responseCode, data);			
		}
	}

	/**
	 * Turns a purchase result into one result entry and closes the session. The exception is an
	 * already-owned response without purchase data, which keeps the session open and queries the
	 * inventory instead.
	 */
	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info)
	{	
		try
		{
			boolean exit = true;

			String productId = "";
			if (info != null)
				productId = info.getSku();
			else
				productId = mProductId;
			
			// With no SKU from either info or mProductId, nothing is recorded and the session
			// closes with empty results.
			if (productId != null)
			{
				AMTActivity.log(TAG, "Purchase finished for product: " + productId + ", purchase state: " + (info != null ? IabHelper.getResponseDesc(info.getPurchaseState()) : "null"));

				if (info == null || !result.isSuccess())
				{
					AMTActivity.log(TAG, "Error purchasing: " + result);
				}
				// The branch follows the response code rather than info. A code of 0 with null
				// info still records success for mProductId, with an empty receipt.
				switch (result.getResponse())
				{
					case 0: // When purchase succeed
						applyPurchase(true, info);
						break;
					case 7: // Item already owned
					{
						if (info == null)
						{
							AMTActivity.log(TAG, "Item already owned, but purchase is null, requesting inventory...");
							// Queries only this SKU, without details. onQueryInventoryFinished,
							// still in Purchase mode, then records the owned purchase and closes
							// the session.
							mHelper.queryInventoryAsync(false, new ArrayList<String>(Arrays.asList(productId)), this);
							// Leaves the session open for the inventory callback instead of
							// closing it below.
							exit = false;
						}
						else
						{
							applyPurchase(true, info);
						}
					}
					break;

					default:
						applyPurchase(false, info);
						break;
				}					
			}					
				
			if (exit)
			{
				closeSession();
			}
		}
		catch (Exception e)
		{
			AMTActivity.log(TAG, "Exception '" + e.getLocalizedMessage() + "' was thrown while call onIabPurchaseFinished!");
	    	closeSession();
		}
	}

	/**
	 * Shared callback for product-info, restore and purchase queries, where mMode decides how the
	 * inventory is read. With no listener it only logs and returns, so mMode stays set.
	 */
	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory)
	{		
		if (mCompleteListener == null)
		{
			AMTActivity.log(TAG, "Fail to prcess onQueryInventoryFinished! mCompleteListener == null!");
		}
		else if (mMode == Mode.GetProductInfo)
		{		
			try
			{
				if (result.isFailure()) 
				{
					AMTActivity.log(TAG, "Get product info request was failed: " + result);
				}
				// With no inventory or an empty batch, the loop is skipped and the session closes
				// with whatever earlier batches gathered.
				if (inventory != null && mProductsRequesting.size() > 0)
				{
					List<String> skus = mProductsRequesting;					
					for (int i = 0; i < skus.size(); i++)
					{
						String sku = skus.get(i);
						
						// Owned purchases seen while querying product info are kept for
						// collectForgotten. indexOf compares with Purchase.equals so the same
						// purchase is not added twice.
						if (inventory.hasPurchase(sku))
						{
							Purchase purchase = inventory.getPurchase(sku);
							if (purchase != null && mForgottenPurchases.indexOf(purchase) < 0)
							{
								AMTActivity.log(TAG, "Forgotten purchase found for product: " + sku + ", state: " + IabHelper.getResponseDesc(purchase.getPurchaseState()));	
								mForgottenPurchases.add(purchase);
							}
						}
						
						
						Purchase purchase = inventory.getPurchase(sku);
						if (purchase != null)
						{
							AMTActivity.log(TAG, "Product with name " + sku + "has state: " + IabHelper.getResponseDesc(purchase.getPurchaseState()));
						}
						
						String price = "", title = "";
						// A SKU without details still gets an entry, with empty title and price,
						// which keeps the three lists aligned by index.
						if (inventory.hasDetails(sku))
						{
		                    SkuDetails info = inventory.getSkuDetails(sku);
	                        title = info.getTitle();
	                        price = info.getPrice();
						}
                        
						mProductsRequestedSkus.add(sku);
						mProductsRequestedTitles.add(title);
						mProductsRequestedPrices.add(price);
					}
					
					mProductsRequesting.clear();
					
					// More SKUs are queued, so the next batch starts and the session stays open.
					// closeSession runs only after the last batch returns.
					if (mProductsToRequest.size() > 0)
					{
						requestProductInfoImpl();
						return;
					}
				}
				
				closeSession();			
			}
			catch (Exception e)
			{
				AMTActivity.log(TAG, "Exception '" + e.getLocalizedMessage() + "' was thrown while call onQueryInventoryFinished for restore!");
				mCompleteListener.onRequestProductInfoFinish(new String[0], new String[0], new String[0], mFinishCallbackAddress);
				// The listener has had its answer, so closeSession only clears the session.
				mMode = Mode.None;
		    	closeSession();
			}
		}
		else if (mMode == Mode.Restore)
		{
			try
			{
				if (result.isFailure()) 
				{
					AMTActivity.log(TAG, "Restore request was failed: " + result);
				}
				if (inventory != null)
				{
					// Restore reports every owned SKU in the inventory, not only ids the caller
					// knows, each as RESTORED.
					List<String> skus = inventory.getAllOwnedSkus();				
					for (int i = 0; i < skus.size(); i++)
					{
						String sku = skus.get(i);
						
						if (inventory.hasPurchase(sku))
						{
							applyPurchase(true, inventory.getPurchase(sku));
						}
					}
				}
				
				closeSession();			
			}
			catch (Exception e)
			{
				AMTActivity.log(TAG, "Exception '" + e.getLocalizedMessage() + "' was thrown while call onQueryInventoryFinished for restore!");
		    	closeSession();
			}
		}
		else if (mMode == Mode.Purchase)
		{
			try
			{
		    	// A failed query records nothing, so the purchase session closes with empty
		    	// results.
		    	if (result.isFailure()) 
				{
		    		AMTActivity.log(TAG, "Query purchase request was failed: " + result);
		    	}
		    	else if (inventory != null)
		    	{
					if (mProductId != null)
					{
						if (inventory.hasPurchase(mProductId))
						{
							applyPurchase(true, inventory.getPurchase(mProductId)); 
						}
						else
						{
							AMTActivity.log(TAG, "Query purchase request was failed, purchase not found for product: " + mProductId);
						    // No purchase was found, so mProductId is recorded as CANCELED.
						    applyPurchase(false, null); 
						}
					}
				}
			
				closeSession();			
			}
			catch (Exception e)
			{
				AMTActivity.log(TAG, "Exception '" + e.getLocalizedMessage() + "' was thrown while call onQueryInventoryFinished for purchase!");
		    	closeSession();
			}
		}
	}
    
	/**
	 * The lifecycle hooks pause, resume, start and stop do nothing. Billing state lasts until
	 * destroy.
	 */
	@Override
	public void pause()
	{

	}
	
	/**
	 * Copies the ids into the queue and starts the first batch. Results arrive later through
	 * onQueryInventoryFinished. Returns false only when the session is refused; a request that
	 * threw after starting is closed and still returns true.
	 */
	public boolean requestProductInfo(String[] productIds, int callbackAddress)
	{
		if (startSession(Mode.GetProductInfo, callbackAddress, null, null)) 
		{
			try
			{
				mProductsToRequest = new ArrayList<String>(Arrays.asList(productIds));	
				if (!requestProductInfoImpl())
				{
					return false;
				}				
			}
			catch (Exception e)
			{
				AMTActivity.log(TAG, "Fail to request product info, exception occured: " + e.getLocalizedMessage());
		    	closeSession();
			}
			return true;
		}
		
		return false;
	}	

	/**
	 * Queries all owned purchases, which onQueryInventoryFinished records in Restore mode. Returns
	 * true once the session started, even if the query threw and the session was closed.
	 */
	public boolean restorePurchases(int callbackAddress)
	{
		if (!startSession(Mode.Restore, callbackAddress, null, null))
		{
			return false;
		}

		try
    	{                  
    		mHelper.queryInventoryAsync(this);
		}
    	catch (Exception e)
    	{
    		AMTActivity.log(TAG, "Fail to restore purchases, exception occured: " + e.getLocalizedMessage());
	    	closeSession();
    	}
        
        return true;
    }

	@Override
	public void resume()
	{

	}

    /**
     * Without a listener, results are only logged and dropped, so this should be set before any
     * session starts.
     */
    public void setCompleteListener(CompleteListener listener)
    {
        mCompleteListener = listener;
    }

	@Override
	public void start(AMTActivity activity)
	{

	}

    public boolean startPurchase(String productId, String itemData, int callbackAddress)
    {
    	return startPurchaseImpl(productId, itemData, callbackAddress, false);
    }
    
    /**
     * Shared by startPurchase and startSubscribe. The outcome arrives through
     * onIabPurchaseFinished once onActivityResult is forwarded. itemData travels as the developer
     * payload and comes back as the item id in applyPurchase.
     */
    boolean startPurchaseImpl(String productId, String itemData, int callbackAddress, boolean subscription)
    {
		if (!startSession(Mode.Purchase, callbackAddress, productId, itemData))
		{
			return false;
		}
		
		try
		{
			if (subscription)
				mHelper.launchSubscriptionPurchaseFlow(
						AMTActivity.get(),
						productId,
						7552,
						this,
						itemData);
			else
				mHelper.launchPurchaseFlow(
							AMTActivity.get(),
							productId,
							7552,
							this,
							itemData);
		}
		catch (Exception e)
		{
    		AMTActivity.log(TAG, "Fail to start purchase for '" + productId + "', exception occured: " + e.getLocalizedMessage());
	    	closeSession();
		}
		
		return true;
    }

    /**
     * Runs every check before deciding, so one call can log several reasons. On failure it answers
     * the listener at once with a result shaped for the mode and changes no state.
     */
    boolean startSession(Mode mode, int callbackAddress, String productId, String itemData)
    {
    	AMTActivity.log(TAG, "Starting session for mode '" + mode + "'" + (productId != null ? " and product '" + productId + "'" : ""));
    	
		boolean isSuccess = true;

    	if (!mSupported)
		{
			AMTActivity.log(TAG, "Couldn't start session, purchasing not supported!");
			isSuccess = false;
		}
    	
		if (isBusy())
		{
			AMTActivity.log(TAG, "Couldn't start session, because purchase manager is busy! Mode: " + mMode);
			isSuccess = false;
		}
		
		if (mode != Mode.Purchase && mode != Mode.Restore && mode != Mode.GetProductInfo && mode != Mode.CollectForgotten)
		{
			AMTActivity.log(TAG, "Couldn't start session, invalid mode!");
			isSuccess = false;
		}
		
		if (callbackAddress == 0)
		{
			AMTActivity.log(TAG, "Couldn't start session, invalid callback address!");
			isSuccess = false;
		}
		
		// Only purchases need a product. An empty itemData is accepted; only null is refused.
		if (mode == Mode.Purchase && (productId == null || productId.isEmpty() || itemData == null))
		{
			AMTActivity.log(TAG, "Invalid params for purchasing!");
			isSuccess = false;
		}
		
		if (AMTActivity.get() == null)
		{
			AMTActivity.log(TAG, "Couldn't continue, activity not exists!");
			isSuccess = false;
		}
		
		if (!isSuccess)
		{
    		if (mCompleteListener != null)
    		{
    			if (mode == Mode.Purchase)
    			{
    				// When productId and itemData are both non-null, the failure is reported as
    				// one CANCELED entry the caller can match. An empty productId with non-null
    				// itemData also takes that path.
    				if (productId == null || itemData == null)
    				{
    					mCompleteListener.onPurchaseFinish(new String[0], new PurchaseState[0], new String[0], new byte[0][], callbackAddress);
    				}
    				else
					{
						mCompleteListener.onPurchaseFinish(new String[] { productId }, new PurchaseState[] { PurchaseState.CANCELED }, new String[] { itemData }, new byte[][] { new byte[0] }, callbackAddress);
					}
    			}
    			else if (mode == Mode.CollectForgotten || mode == Mode.Restore)
    			{
    				mCompleteListener.onPurchaseFinish(new String[0], new PurchaseState[0], new String[0], new byte[0][], callbackAddress);
    			}
    			else if (mode == Mode.GetProductInfo)
    			{
    				mCompleteListener.onRequestProductInfoFinish(new String[0], new String[0], new String[0], callbackAddress);	
    			}
    			else
    			{
    				AMTActivity.log(TAG, "Fail to call callback. Unknown mode: " + mode);
    			}
    		}
    		else
    		{
    			AMTActivity.log(TAG, "Fail to call callback. Complete listener does not exists!");    			
    		}
			return false;
		}
		
    	// The session begins only here, after all checks pass. isBusy stays true from now until
    	// closeSession.
    	mMode = mode;
		mFinishCallbackAddress = callbackAddress;		    			
		mProductId = productId;
		return true;
    }

    @Override
	public void stop()
	{

	}

	/**
	 * Same session and result handling as startPurchase, but it launches the subscription flow.
	 */
	@Override
	public boolean startSubscribe(String productId, String itemData, int callbackAddress)
	{
		return startPurchaseImpl(productId, itemData, callbackAddress, true);
	}

}
