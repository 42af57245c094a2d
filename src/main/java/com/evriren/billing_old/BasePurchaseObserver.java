/*
 * Declares the contract for a store purchase observer: activity lifecycle hooks, buy and restore
 * requests that carry integer callback addresses, and a listener that receives those addresses
 * back with a PurchaseState.
 */
package com.evriren.billing_old;

import android.content.Intent;

import com.evriren.AMTActivity;

public interface BasePurchaseObserver
{
	public enum PurchaseState
	{
		PURCHASED,
		CANCELED,
		RESTORED
	}
	
	interface CompleteListener
	{	
		public void onPurchaseComplete(String productId, int callbackAddress, PurchaseState purchaseState);
		/**
		 * The error flag is true when the restore request failed, and false when all restored
		 * receipts have been reported.
		 */
		public void onRestorePurchasesFinish(int callbackAddress, boolean error);
	}
	
	public void setCompleteListener(CompleteListener listener);
	
	public void destroy();
	
	public void start(AMTActivity activity);
	
	public void stop();
	
	public void resume();
	
	public void pause();
	
	public void onActivityResult(int requestCode, int resultCode, Intent data);
	
	public boolean startBuy(String productId, int completeCallbackAddress);
	
	public boolean restorePurchases(int completeCallbackAddress, int restoreFinishCallbackAddress);
	
	public boolean isPurchasing();
}
