/*
 * Connects the Amazon in-app purchasing SDK to the app's CompleteListener. start registers this
 * observer, and resume or SDK availability asks for the user id; once stored, a purchase-updates
 * request is sent from the saved offset. requestProductInfo, startPurchase and restorePurchases
 * each need a non-empty user id, an idle observer and a non-zero callback address, which they
 * store before sending the SDK request. SDK responses are passed to AsyncTasks that build result
 * arrays, call the listener with the stored address and reset it, making the observer idle again.
 * The user id is static and shared by every instance.
 */
package com.evriren.billing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.evriren.AMTActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class AmazonPurchaseObserver extends BasePurchasingObserver implements BasePurchaseObserver {

	private final AMTActivity mActivity;
	private CompleteListener mComleteListener = null;
	private String mProductId;
	private String mItemName;
	
	/**
	 * Empty until a successful user-id response arrives; every request method returns false while
	 * it is null or empty.
	 */
	private static String msUserId = "";
	/**
	 * Non-zero only while a product-info request is pending; isBusy checks it together with
	 * mFinishCallbackAddress.
	 */
	private int mRequestProductInfoFinishCallback = 0;
	/**
	 * Holds the caller's address for a pending purchase or restore; onPurchaseComplete and
	 * onRestoreComplete reset it to zero.
	 */
	private int mFinishCallbackAddress = 0;
	private static final String TAG = "amt_Bil_Amazon";
	/**
	 * Preference key for the last purchase-updates offset, so later update requests continue from
	 * it instead of from the beginning.
	 */
	private static final String OFFSET = "offset";
	
	public AmazonPurchaseObserver(AMTActivity activity) {
		super(activity);
		mActivity = activity;
	}
	
	public static void setUserId(String newUserId)
	{
		msUserId = newUserId;
	}
	
	public static String getUserId()
	{
		return msUserId;
	}
	

	@Override
	public void setCompleteListener(CompleteListener listener)
	{
		mComleteListener = listener;
	}

	@Override
	public void destroy() {

	}

	@Override
	public void start(AMTActivity activity) {
		// SDK responses reach the on...Response methods below only after this registration.
		PurchasingManager.registerObserver(this);
	}

	@Override
	public void stop() {
	
	}
	@Override	
	public void resume() {
		// The user id is requested again on every resume; the answer comes back through
		// onGetUserIdResponse.
		String sRequestId = PurchasingManager.initiateGetUserIdRequest();
		AMTActivity.log(TAG, "initiateGetUserIdRequest result is " + sRequestId);
	}

	@Override
	public void pause() {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		
	}

	@Override
	public boolean requestProductInfo(String[] productIds, int finishCallbackAddress) {
		if (msUserId == null || msUserId.length() == 0)
			return false;
		
		if (isBusy())
		{
			AMTActivity.log(TAG, "Fail to request product info: service is busy");
			return false;
		}
		if (finishCallbackAddress == 0)
		{
			AMTActivity.log(TAG, "Fail to request product info: invalid callback address");
			return false;
		}
		
		// Stored before the request so ItemDataAsyncTask knows a caller is waiting; this also
		// makes isBusy true until the response is handled.
		mRequestProductInfoFinishCallback = finishCallbackAddress;
		
		// The set drops duplicates, so {"a", "a", "b"} becomes a request for two SKUs.
		PurchasingManager.initiateItemDataRequest(new HashSet<String>(Arrays.asList(productIds)));
		return true;
		
	}

	@Override
	public boolean startPurchase(String productId, String itemName,
			int finishCallbackAddress) {

		if (msUserId == null || msUserId.length() == 0)
			return false;
		
		if (isBusy())
		{
			AMTActivity.log(TAG, "Fail to start purchase: service is busy");
			return false;
		}
		if (finishCallbackAddress == 0)
		{
			AMTActivity.log(TAG, "Fail to start purchase: invalid callback address");
			return false;
		}
		mProductId = productId;
		mItemName = itemName;
		mFinishCallbackAddress = finishCallbackAddress;
		
		try {
			AMTActivity.log(TAG, "buying: " + mProductId);
			String requestId = PurchasingManager.initiatePurchaseRequest(productId);
			AMTActivity.log(TAG, "requestId: " + requestId);
		} catch (Exception e) {
			AMTActivity.log(TAG, "Exception occured while buying " + mProductId + "e: " + e.getMessage());
			// Resetting these fields leaves the observer idle so another request can start; the
			// method still returns true below.
			mProductId = null;
			mItemName = null;
			mFinishCallbackAddress = 0;
		}
		
		return true;
	}

	@Override
	public boolean startSubscribe(String subscribeId, String itemName,
			int finishCallbackAddress) {
		
		// Subscriptions use the same purchase request and the same completion path as one-time
		// items.
		return startPurchase(subscribeId, itemName, finishCallbackAddress);
	}

	@Override
	public boolean restorePurchases(int finishCallbackAddress) {
		if (msUserId == null || msUserId.length() == 0)
			return false;
		
		if (isBusy())
		{
			AMTActivity.log(TAG, "Couldn't restore, because purchasing process already started!");
			return false;
		}
		if (finishCallbackAddress == 0)
		{
			AMTActivity.log(TAG, "Fail to restore: invalid callback address");
			return false;
		}
		
		mFinishCallbackAddress = finishCallbackAddress;
		
		// Restore always starts from the first receipt, not from the stored offset; the pages are
		// handled by PurchaseUpdatesAsyncTask.
		PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
		return true;
	}

	@Override
	public boolean collectForgotten(int finishCallbackAddress) {
		// Always false; this store has no pending purchases to collect.
		return false;
	}
	@Override
	public boolean isBusy() {
		return mRequestProductInfoFinishCallback != 0 || mFinishCallbackAddress != 0;
	}
	
	/**
	 * Reports a single purchase result. If the receipt had no SKU, the pending mProductId is used.
	 * The item name is returned only when the SKU matches the pending product, and the receipt
	 * bytes are the UTF-8 token or an empty array. For example, with "gold" pending, a response
	 * for "silver" is reported with an empty name and "gold" stays pending.
	 */
	private void onPurchaseComplete(String productId, PurchaseState state, String transactionId)
	{
		String productIdToReturn;
		if (productId != null)
			productIdToReturn = productId;
		else
			productIdToReturn = mProductId;
		
		String itemNameToReturn = "";
		if (productIdToReturn != null && mComleteListener != null)
		{
			if (mItemName != null && productIdToReturn.equals(mProductId))
				itemNameToReturn = mItemName;
			
			byte[] receiptData;
			
			try {
				receiptData = transactionId != null ? transactionId.getBytes("UTF-8") : new byte[0];
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				AMTActivity.log(TAG, "Exception '" + e.getLocalizedMessage() + "' was thrown while call complete listener for product: " + productId);
				// A one-byte array stands in for the token if UTF-8 encoding is unavailable.
				receiptData = new byte[1];			}
			
			mComleteListener.onPurchaseFinish(new String[]{productIdToReturn}, new PurchaseState[]{state}, new String[]{itemNameToReturn}, new byte[][]{receiptData}, mFinishCallbackAddress);
			
		}
		
		// Pending state is reset only for the pending product, or when no SKU is known at all.
		if (productIdToReturn == null || productIdToReturn.equals(mProductId))
		{
			mProductId = null;
			mItemName = null;
			mFinishCallbackAddress = 0;
		}
	}
	
	/**
	 * Reports every SKU as RESTORED with an empty item name; receiptDatas is passed through as is,
	 * so it must line up index by index with productIds. The address is reset even when no
	 * listener is set.
	 */
	private void onRestoreComplete(String[] productIds, byte[][] receiptDatas)
	{
		if (mComleteListener != null)
		{
			String[] itemNames = new String[productIds.length];
			PurchaseState[] statuses = new PurchaseState[productIds.length];
			for (int i = 0; i < productIds.length; i++)
			{
				itemNames[i] = "";
				statuses[i] = PurchaseState.RESTORED;
			}
			mComleteListener.onPurchaseFinish(productIds, statuses, itemNames, receiptDatas, mFinishCallbackAddress);
		}
		
		mFinishCallbackAddress = 0;
	}
	
	@Override
	public void onSdkAvailable(final boolean isSandboxMode)
	{
		AMTActivity.log(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);
		// Becoming available triggers the same user-id request as resume.
		PurchasingManager.initiateGetUserIdRequest();
	}
	
	@Override
	public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse)
	{
		AMTActivity.log(TAG, "onGetUserIdResponse recieved: Response -" + getUserIdResponse);
		AMTActivity.log(TAG, "RequestId:" + getUserIdResponse.getRequestId());
		AMTActivity.log(TAG, "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());
		// The response is handled on an AsyncTask worker thread, not on the SDK callback thread.
		new GetUserIdAsyncTask().execute(getUserIdResponse);
	}
	@Override
	public void onItemDataResponse(final ItemDataResponse itemDataResponse)
	{
		AMTActivity.log(TAG, "onItemDataResponse recieved");
		AMTActivity.log(TAG, "ItemDataRequestStatus" + itemDataResponse.getItemDataRequestStatus());
		AMTActivity.log(TAG, "ItemDataRequestId" + itemDataResponse.getRequestId());
		new ItemDataAsyncTask().execute(itemDataResponse);
	}
	
	@Override
	public void onPurchaseResponse(final PurchaseResponse purchaseResponse)
	{
		AMTActivity.log(TAG, "onPurchaseResponse recieved");
		AMTActivity.log(TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());
		new PurchaseAsyncTask().execute(purchaseResponse);
	}
	
	@Override
	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse)
	{
		AMTActivity.log(TAG, "onPurchaseUpdatesRecived recieved: Response -" + purchaseUpdatesResponse);
		AMTActivity.log(TAG, "PurchaseUpdatesRequestStatus:" + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
		AMTActivity.log(TAG, "RequestID:" + purchaseUpdatesResponse.getRequestId());
		new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
	}
	
	
	private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Void> 
	{
		
	
			@Override
			protected Void doInBackground(final ItemDataResponse... params) {
				final ItemDataResponse itemDataResponse = params[0];
				
				// If no product-info request is pending, the response is dropped and no state
				// changes.
				if ((mRequestProductInfoFinishCallback != 0) && (mComleteListener != null))
				{
					switch (itemDataResponse.getItemDataRequestStatus()) {
				case SUCCESSFUL :
				case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
					final Map<String, Item> items = itemDataResponse.getItemData();
					// The arrays follow the map's key iteration order, and the id comes from
					// item.getSku() rather than the map key.
					int nCounter = 0;
					String[] productIds = new String[items.size()];
					String[] prices = new String[items.size()];
					String[] titles = new String[items.size()];
					for (final String key : items.keySet()) {
						final Item item = items.get(key);
						productIds[nCounter] = item.getSku();
						titles[nCounter] = item.getTitle();
						prices[nCounter] = item.getPrice();
						nCounter++;
					}
					mComleteListener.onRequestProductInfoFinish(productIds,
							titles,
							prices,
							mRequestProductInfoFinishCallback);
					break;
				case FAILED:
				{
					// A failed request is reported as three empty arrays, so the caller is still
					// called back.
					mComleteListener.onRequestProductInfoFinish(new String[0], new String[0], new String[0], mRequestProductInfoFinishCallback);
					break;
				}
				}
					
					// Reset for every status, including ones not handled above, so the observer
					// stops being busy.
					mRequestProductInfoFinishCallback = 0;
				}
				
				return null;
				
		}
		
	}
	
	private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(PurchaseResponse... params) {
			final PurchaseResponse purchaseResponse = params[0];
			
				final String currentUserId = getUserId();
				// A purchase response for a different user replaces the stored id and starts
				// purchase updates, using the offset kept in a preferences file named after the
				// previous user id.
				if (!purchaseResponse.getUserId().equals(currentUserId))
				{
					setUserId(purchaseResponse.getUserId());
					
					/* Retrieve the offset stored under the previous user id. */
					final SharedPreferences preferences = mActivity.getSharedPreferences(currentUserId, Context.MODE_PRIVATE);
					final Offset offset = Offset.fromString(preferences.getString(OFFSET, Offset.BEGINNING.toString()));
					
					/* Initiate a Purchase Updates call for the new userId. */
					PurchasingManager.initiatePurchaseUpdatesRequest(offset);
				}
				Boolean result = false;
				final Receipt receipt = purchaseResponse.getReceipt();
				String productId = null;
				if (receipt != null)
					productId = receipt.getSku();
				
				// The purchase token is passed on as the transaction id, which onPurchaseComplete
				// encodes as the receipt bytes.
				String receiptData = null;
				if (receipt != null)
					receiptData = receipt.getPurchaseToken();
				
				// SUCCESSFUL and ALREADY_ENTITLED map to PURCHASED; FAILED and INVALID_SKU map to
				// CANCELED. Any other status leaves the pending purchase untouched.
				switch (purchaseResponse.getPurchaseRequestStatus()) {
				case SUCCESSFUL:
					AMTActivity.log(TAG, "Purchasing item completed successful, item: " + productId);
					onPurchaseComplete(productId, PurchaseState.PURCHASED, receiptData);
					/* Print out the receipt contents for debugging. */
					printReceipt(receipt);
					result = true;
					break;
				case FAILED:
					AMTActivity.log(TAG, "Failed purchase for request" + purchaseResponse.getRequestId());
					onPurchaseComplete(productId, PurchaseState.CANCELED, receiptData);
					break;
				case INVALID_SKU:
					AMTActivity.log(TAG, "Invalid Sku for request " + purchaseResponse.getRequestId());
					onPurchaseComplete(productId, PurchaseState.CANCELED, receiptData);
					break;
				case ALREADY_ENTITLED:
					AMTActivity.log(TAG, "Purchase item already entitled, request :" + purchaseResponse.getRequestId());
					onPurchaseComplete(productId, PurchaseState.PURCHASED, receiptData);
					result = true;
					break;
				}
				
				return result;
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
		}
	}
	
	private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(GetUserIdResponse... params) {
			
			Boolean result = false;
			
			final GetUserIdResponse getUserIdResponse = params[0];
			
			if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) 
			{
				final String newUserId = getUserIdResponse.getUserId();

				setUserId(newUserId);
				result = true;

			} else {
				AMTActivity.log(TAG, "onGetUserIdResponse: Unable to get user ID.");
			}

			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			
			if (success)
			{
				// Uses the offset saved by PurchaseUpdatesAsyncTask, or BEGINNING if none has been
				// stored yet.
				final Offset offset = Offset.fromString(AMTActivity.getPreferences().getString(OFFSET, Offset.BEGINNING.toString()));
				PurchasingManager.initiatePurchaseUpdatesRequest(offset);
			}
		}
	}
	
	private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {
		/**
		 * Each response creates a new task, so these lists hold only the receipts of a single
		 * response.
		 */
		List<String> mProducts = new ArrayList<String>();
		List<byte[]> mReceiptDatas = new ArrayList<byte[]>();
		
		@Override
		protected Boolean doInBackground(PurchaseUpdatesResponse... params) {
			Boolean result = false;
			
			final PurchaseUpdatesResponse purchaseUpdatesResponse = params[0];
			
			final SharedPreferences.Editor editor = AMTActivity.getPreferences().edit();
			final String userId = getUserId();
			// Responses for a user other than the stored id are ignored, and the listener is not
			// called.
			if (purchaseUpdatesResponse.getUserId().equals(userId))
			{
				// Revoked SKUs are only logged and are not reported to the listener.
				for (final String sku : purchaseUpdatesResponse.getRevokedSkus()) {
					AMTActivity.log(TAG, "Revoked Sku:" + sku);
				}
				switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
				case SUCCESSFUL:
					for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
						
						byte[] receiptData;
						
						try {
							receiptData = receipt.getPurchaseToken().getBytes("UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							AMTActivity.log(TAG, "Exception '" + e.getLocalizedMessage() + "' was thrown while call complete listener for product: " + receipt.getSku());
							receiptData = new byte[1];
						}
						
						
						
						mProducts.add(receipt.getSku());
						mReceiptDatas.add(receiptData);
						
						printReceipt(receipt);
					}
					/* Get the latest offset. */
					final Offset newOffset = purchaseUpdatesResponse.getOffset();
		    		// Saved after each successful page so the next update request continues after
		    		// these receipts.
		    		editor.putString(OFFSET, newOffset.toString());
		            editor.commit();
					
					// While more pages remain, only another request is sent; the listener is
					// called only with the last page.
					if (purchaseUpdatesResponse.isMore()) {
						AMTActivity.log(TAG, "Initiating Another Purchase Updates with offset: " + newOffset.toString());
						PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
					}
					else
					{
						onRestoreComplete(mProducts.toArray(new String[0]), mReceiptDatas.toArray(new byte[0][]));
					}
					
					result = true;
					break;
				case FAILED:
					// On failure, whatever this task collected so far is reported, which may be
					// empty arrays.
					onRestoreComplete(mProducts.toArray(new String[0]), mReceiptDatas.toArray(new byte[0][]));
					break;
				}
				
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
		}
	}



	/**
	 * Logs the item type, SKU and subscription period of a receipt for debugging.
	 */
	private void printReceipt(Receipt receipt) {
		AMTActivity.log(TAG, String.format("Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s",
				receipt.getItemType(), receipt.getSku(),
				receipt.getSubscriptionPeriod()));
	}

}
