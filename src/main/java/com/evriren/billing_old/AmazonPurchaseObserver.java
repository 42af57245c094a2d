package com.evriren.billing_old;

import android.app.Activity;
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

import java.util.Map;
import java.util.Set;

public class AmazonPurchaseObserver extends BasePurchasingObserver implements BasePurchaseObserver {

	/**
	 * This is the constant that will be used as a key for storing and retrieving the offset in the
	 * application's preferences
	 */
	private static final String OFFSET = "offset";

	private static final String TAG = "amt_Bil_Amazon";
	private final AMTActivity mActivity;
	private static String msUserId = "";	
	
	private CompleteListener mComleteListener = null;
	private String mProductId = null;
	
	private int mCompleteCallbackAddress = 0;
	private int mRestoreFinishCallbackAddress = 0;
	
	public AmazonPurchaseObserver(AMTActivity activity) {
		super(activity);
		mActivity = activity;
	}
	
	public static void setUserId(String id) {
				
		msUserId = id;
	}
	
	public static String getUserId() {
		return msUserId;
	}	

	@Override
	public void setCompleteListener(CompleteListener listener) {
	
		mComleteListener = listener;
	}

	@Override
	public void destroy() {				
	}

	@Override
	public void start(AMTActivity activity) {
		PurchasingManager.registerObserver(this);
	}

	@Override
	public void stop() {

	}

	@Override
	public void resume() {
		String userIdRequestId = PurchasingManager.initiateGetUserIdRequest();
		AMTActivity.log(TAG, "initiateGetUserIdRequest result is " + userIdRequestId);		
	}

	@Override
	public void pause() {		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	@Override
	public boolean startBuy(String productId, int completeCallbackAddress) {
		
		if (isPurchasing()) {
			AMTActivity.log(TAG, "buying process already started for productId: " + mProductId);			
		
		} else if (mRestoreFinishCallbackAddress != 0){
			AMTActivity.log(TAG, "Restoring purchases not completed yet.");
		
		} else {
			mProductId = productId;
			mCompleteCallbackAddress = completeCallbackAddress;
			AMTActivity.log(TAG, "buying: " + mProductId);
			try {
				final String purchaseRequestID = PurchasingManager.initiatePurchaseRequest(productId);
				AMTActivity.log(TAG, "requestId: " + purchaseRequestID);
			} catch (Exception e) {
				AMTActivity.log(TAG, "Exception occured while buying " + mProductId + "e: " + e.getMessage());
				mProductId = null;
				mCompleteCallbackAddress = 0;
			}			
		}
        
		return true;
	}
	
	@Override
	public boolean restorePurchases(int completeCallbackAddress, int restoreFinishCallbackAddress) {
		
		if (msUserId == null || msUserId.length() == 0) {
			return false;
		}
		
		if (!isPurchasing() && mCompleteCallbackAddress == 0 && mRestoreFinishCallbackAddress == 0) {

			mCompleteCallbackAddress = completeCallbackAddress;
			mRestoreFinishCallbackAddress = restoreFinishCallbackAddress;
			
			PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
			
		} else {
			AMTActivity.log(TAG, "Couldn't restore, because purchasing process already started!");
		}
		
		return true;
	}

	@Override
	public boolean isPurchasing() {
		
		return mProductId != null;
	}
	
	private void onPurchaseComplete(String productId, PurchaseState purchaseState) {
		
		if (productId == null) {
			productId = mProductId;
		}
		
		if (mComleteListener != null) {
			mComleteListener.onPurchaseComplete(productId, mCompleteCallbackAddress, purchaseState);
		}		
		
		if (purchaseState != PurchaseState.RESTORED)
		{
			mProductId = null;
			mCompleteCallbackAddress = 0;
		}
	}

	/**
	 * Called when the SDK becomes available; requests the current user's ID.
	 *  
	 */
	@Override
	public void onSdkAvailable(final boolean isSandboxMode) {
		AMTActivity.log(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);
		PurchasingManager.initiateGetUserIdRequest();
	}

	@Override
	public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
		AMTActivity.log(TAG, "onGetUserIdResponse recieved: Response -" + getUserIdResponse);
		AMTActivity.log(TAG, "RequestId:" + getUserIdResponse.getRequestId());
		AMTActivity.log(TAG, "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());				
		new GetUserIdAsyncTask().execute(getUserIdResponse);
	}

	@Override
	public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
		AMTActivity.log(TAG, "onItemDataResponse recieved");
		AMTActivity.log(TAG, "ItemDataRequestStatus" + itemDataResponse.getItemDataRequestStatus());
		AMTActivity.log(TAG, "ItemDataRequestId" + itemDataResponse.getRequestId());		
		new ItemDataAsyncTask().execute(itemDataResponse);
	}

	/**
	 * The onPurchaseResponse is used to get the response of any purchase request.
	 * 
	 */
	@Override
	public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
		AMTActivity.log(TAG, "onPurchaseResponse recieved");
		AMTActivity.log(TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());				
		new PurchaseAsyncTask().execute(purchaseResponse);
	}

	/**
	 * The onPurchaseUpdatesResponse is used to get the response of all the purchases this
	 * user has ever made for this application.
	 * 
	 * The response also contains the offset you can use to get further purchases. If all purchases are returned,
	 * the more flag will not be set.
	 * 
	 */
	@Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
		AMTActivity.log(TAG, "onPurchaseUpdatesRecived recieved: Response -" + purchaseUpdatesResponse);
		AMTActivity.log(TAG, "PurchaseUpdatesRequestStatus:" + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
		AMTActivity.log(TAG, "RequestID:" + purchaseUpdatesResponse.getRequestId());				
		new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
	}
	
	/**
	 * Takes a Receipt and writes it to the log
	 * 
	 * @param receipt
	 */
	private void printReceipt(final Receipt receipt) {
		AMTActivity.log(TAG, String.format(
            "Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s",
            receipt.getItemType(),
            receipt.getSku(),
            receipt.getSubscriptionPeriod()));
	}
	
	/**
	 * The GetUserIdAsyncTask stores the user ID from the response and then requests the purchase updates.
	 *
	 *
	 */
	private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean> {
	
		/**
		 * Stores the user ID if the request was successful.
		 */
		@Override
		protected  Boolean doInBackground(final GetUserIdResponse... params) {
			Boolean success = false;
			final GetUserIdResponse guirResponse = params[0];

			if (guirResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
				
				AmazonPurchaseObserver.setUserId(guirResponse.getUserId());
				success = true;
			} else {
				AMTActivity.log(TAG, "onGetUserIdResponse: Unable to get user ID.");
				success = false;
			}
			return success;
		}

		/**
		 * After I have the user's ID, I kick off the initiatePurchaseUpdatesRequest() request with the
		 * last saved offset from the application's preferences.
		 */
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);
			if (success) {
				SharedPreferences prefs = AMTActivity.getPreferences();
				Offset offset = Offset.fromString(prefs.getString(OFFSET, Offset.BEGINNING.toString()));
				PurchasingManager.initiatePurchaseUpdatesRequest(offset);
			}
		}
	}
	
	/**
	 * The ItemDataAsyncTask first checks to see if the request is successful or not, then logs the
	 * unavailable SKUs and the data of each item that has been recieved.
	 * 
	 * @see {@link AsyncTask}
	 *
	 *
	 */
	private class ItemDataAsyncTask extends AsyncTask <ItemDataResponse, Void, Void> {
		@Override
		protected  Void doInBackground(final ItemDataResponse... params) {
			final ItemDataResponse itemDataResponse = params[0];
			switch (itemDataResponse.getItemDataRequestStatus()) {
			case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
				//Skus that can not be purchased are listed here
				final Set<String> unavailableSkus = itemDataResponse.getUnavailableSkus();
				for (final String s : unavailableSkus) {
					AMTActivity.log(TAG, "Unavailable SKU:" + s);
				}
				// the available items are logged as well
			case SUCCESSFUL:
				final Map<String, Item> items = itemDataResponse.getItemData();
				for (final String key : items.keySet()) {
					final Item i = items.get(key);
					AMTActivity.log(TAG, String.format(
			                 "Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
			                 i.getTitle(), i.getItemType(), i.getSku(), i.getPrice(), i.getDescription()));
				}
				break;
			default:
				break;
			}		
			return null;		
		}
	}
	
	/**
	 *
	 * The PurchaseAsyncTask checks for the status here to see whether if we've successfully entitled the customer.
	 * 
	 */
	private class PurchaseAsyncTask extends AsyncTask <PurchaseResponse, Void, Boolean> {
		@Override
		protected  Boolean doInBackground(final PurchaseResponse... params) {
			Boolean success = false;
			final PurchaseResponse purchaseResponse = params[0];
			
			//Get the previous userID to see if there is a change
			final String previousUserID = AmazonPurchaseObserver.getUserId();
			if (!purchaseResponse.getUserId().equals(previousUserID)) {
				//Set the application to use the new UserID, then get the stored offset and call
				//PurchaseUpdates to sync up with the server
				
				
				AmazonPurchaseObserver.setUserId(purchaseResponse.getUserId());
				final SharedPreferences prefs = mActivity.getSharedPreferences(previousUserID,
						Activity.MODE_PRIVATE);
				final Offset offset = Offset.fromString(prefs.getString(OFFSET, Offset.BEGINNING.toString()));
				PurchasingManager.initiatePurchaseUpdatesRequest(offset);
			}
					

			switch (purchaseResponse.getPurchaseRequestStatus()) {
			case SUCCESSFUL:
				//You should make sure that the SKU here is an entitlement, and should also check to make sure the receipt is not null!
				Receipt receipt = purchaseResponse.getReceipt();
				AMTActivity.log(TAG, "Purchasing item completed successful, item: " + receipt.getSku());
				AmazonPurchaseObserver.this.onPurchaseComplete(receipt.getSku(), PurchaseState.PURCHASED);
				AmazonPurchaseObserver.this.printReceipt(receipt);
				success = true;
				break;
			case INVALID_SKU:
				AMTActivity.log(TAG, "Invalid Sku for request " + purchaseResponse.getRequestId());
				AmazonPurchaseObserver.this.onPurchaseComplete(null, PurchaseState.CANCELED);
				success = false;
				break;
			case ALREADY_ENTITLED:
				//If you're already entitled, we should still entitle them in the app.
				AMTActivity.log(TAG, "Purchase item already entitled, request :" + purchaseResponse.getRequestId());
				AmazonPurchaseObserver.this.onPurchaseComplete(null, PurchaseState.PURCHASED);
				success = true;
				break;
			case FAILED:
				AMTActivity.log(TAG, "Failed purchase for request" + purchaseResponse.getRequestId());
				AmazonPurchaseObserver.this.onPurchaseComplete(null, PurchaseState.CANCELED);
				success = false;
				break;
			default:
				success = false;
				break;	
			}		
			return success;
		}
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);
			if (success) {
				
			}
		}
	}
	/**
	 * The PurchaseUpdatesAsyncTask handles the case when we have a more flag set and we'll need to recursively call purchaseUpdates.
	 * It also logs the revoked SKUs and reports restored entitlements.
	 * 
	 */

	private class PurchaseUpdatesAsyncTask extends AsyncTask <PurchaseUpdatesResponse, Void, Boolean> {
		@Override
		protected  Boolean doInBackground(final PurchaseUpdatesResponse... params) {
			final PurchaseUpdatesResponse purchaseUpdatesResponse = params[0];	
			SharedPreferences.Editor editor = AMTActivity.getPreferences().edit();
			final String currentUserId = AmazonPurchaseObserver.getUserId();
			if (purchaseUpdatesResponse.getUserId().equals(currentUserId)) {		
				final Set<String> revoked = purchaseUpdatesResponse.getRevokedSkus();
				for (final String s : revoked) {
					AMTActivity.log(TAG, "Revoked Sku:" + s);
				}	
				
				switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
				case SUCCESSFUL:
					for (final Receipt r : purchaseUpdatesResponse.getReceipts()) {

						final String sku = r.getSku();
						//switch to see what type of item we have
						switch (r.getItemType()) {
						case ENTITLED:
							AmazonPurchaseObserver.this.onPurchaseComplete(sku, PurchaseState.RESTORED);
							break;
						case SUBSCRIPTION:
							break;
						}
						AmazonPurchaseObserver.this.printReceipt(r);
					}
					final Offset offset = purchaseUpdatesResponse.getOffset();
					// The offset is an application-specific string, so it can be persisted or retrieved through your application's
					// persistence APIs or mechanisms
					editor.putString(OFFSET, offset.toString());
					editor.commit();
					if (purchaseUpdatesResponse.isMore()) {
						AMTActivity.log(TAG, "Initiating Another Purchase Updates with offset: " + offset.toString());
						PurchasingManager.initiatePurchaseUpdatesRequest(offset);
					} else {
						if (AmazonPurchaseObserver.this.mRestoreFinishCallbackAddress != 0
								&& AmazonPurchaseObserver.this.mComleteListener != null)
						{
							AmazonPurchaseObserver.this.mComleteListener.onRestorePurchasesFinish(AmazonPurchaseObserver.this.mRestoreFinishCallbackAddress, false);
						}
						mCompleteCallbackAddress = 0;
						mRestoreFinishCallbackAddress = 0;
					}
					return true;
				case FAILED:
					if (AmazonPurchaseObserver.this.mRestoreFinishCallbackAddress != 0
							&& AmazonPurchaseObserver.this.mComleteListener != null)
					{
						AmazonPurchaseObserver.this.mComleteListener.onRestorePurchasesFinish(AmazonPurchaseObserver.this.mRestoreFinishCallbackAddress, true);
					}
					mCompleteCallbackAddress = 0;
					mRestoreFinishCallbackAddress = 0;
					return false;
				}			
			}	
			return false;
		}

		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);
			if (success) {
				
			}
		}
	}
}
