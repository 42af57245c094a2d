/*
 * Defines the contract for store-specific purchase observers: lifecycle hooks, and request methods
 * that take an int callback address and return whether the request started. Results come back to
 * CompleteListener along with that same address.
 */
package com.evriren.billing;

import android.content.Intent;

import com.evriren.AMTActivity;

public interface BasePurchaseObserver {
	
	

	static class PurchaseResult
	{
	}
	

	/**
	 * RESTORED marks items reported by a restore rather than by a new purchase.
	 */
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		RESTORED
	}
	
	public interface CompleteListener
	{
		void onRequestProductInfoFinish(String[] productIds, String[] titles, String[] prices, int finishCallbackAddress);
		/**
		 * Each array is index-aligned, with one entry per product.
		 */
		void onPurchaseFinish(String[] productIds, PurchaseState[] purchaseStates, String[] itemNames, byte[][] receiptData, int finishCallbackAddress);
		void onPurchaseConsumed(String productId, boolean success, String itemName, int finishCallbackAddress);
	}
	
	void setCompleteListener(CompleteListener listener);
	void destroy();
	
	void start(AMTActivity activity);
	void stop();
	
	void resume();
	void pause();
	
	void onActivityResult(int requestCode, int resultCode, Intent data);

	boolean requestProductInfo(String[] productIds, int callbackProc);
	boolean startPurchase(String productId, String itemName, int callbackProc);
	boolean startSubscribe(String subscribeId, String itemName, int callbackProc);
	boolean restorePurchases(int callbackProc);
	boolean collectForgotten(int callbackProc);
	boolean isBusy();

}
