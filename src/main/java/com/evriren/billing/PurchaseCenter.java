/*
 * Passes the game's billing requests to a purchase implementation supplied by the activity, and
 * sends that implementation's completion callbacks back to the game thread through AMTRoot. Every
 * request method returns false and does nothing when the activity supplied no implementation, and
 * lifecycle calls are then skipped too. The constructor registers this instance as the completion
 * listener, so results arrive here only after it has been built. Each result carries the
 * finishCallbackAddress given with its request, which ties the answer to that request.
 */
package com.evriren.billing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;

public class PurchaseCenter 
	implements PurchaseCenter_impl_base.CompleteListener
{
	protected static final String TAG = "amt_Bil";

	protected static final String RESTORE_KEY = "purchasesRestored";

	public static final int DIALOG_CANNOT_CONNECT_ID = 1;
	public static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	

	// Members
	private PurchaseCenter_impl_base mPurchaseObserver = null;
	
	// Functions
	public PurchaseCenter(AMTActivity activity)
	{
		// The activity may return null, so every later method checks mPurchaseObserver before
		// using it.
		mPurchaseObserver = activity.getPurchaseObserverImpl();
		if(mPurchaseObserver != null)
			mPurchaseObserver.setCompleteListener(this);
	}

	
	/**
	 * Builds a warning alert that the user cannot dismiss with back or an outside tap; the OK
	 * button has no listener, so it only closes the dialog.
	 */
	public static Dialog createDialog(int titleId, int messageId) 
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(AMTActivity.get());
		dialog.setTitle(titleId);
		dialog.setIcon(android.R.drawable.stat_sys_warning);
		dialog.setMessage(messageId);
		dialog.setCancelable(false);
		dialog.setPositiveButton(android.R.string.ok, null);
		AlertDialog alert = dialog.create();
		return alert;
	}

	
	
	public boolean collectForgotten(final int finishCallbackAddress) {
		// A false result means the request was not passed on, so no finish callback will follow
		// for it.
		if(mPurchaseObserver == null) return false;
		return mPurchaseObserver.collectForgotten(finishCallbackAddress);
	}

	public boolean consumePurchase(final String itemName, final String purchaseToken, final int finishCallbackAddress) {
		if(mPurchaseObserver == null) return false;
		return mPurchaseObserver.consumePurchase(itemName, purchaseToken, finishCallbackAddress);
	}
	
	public void destroy() {
		if(mPurchaseObserver!=null)
			mPurchaseObserver.destroy();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(mPurchaseObserver!=null)
			mPurchaseObserver.onActivityResult(requestCode, resultCode, data);
	}



	
	@Override
	public void onPurchaseConsumed(final String itemName, final boolean success, final String mPurchaseToken, final int finishCallbackAddress) {
		// If no activity instance exists, the result is dropped and the game thread is never told.
		AMTActivity gm = AMTActivity.get();
		if(gm!=null)
		{
			gm.runInGameThread(new Runnable() {
				public void run() {
					AMTRoot.onPurchaseConsumed(itemName, success, mPurchaseToken, finishCallbackAddress);
				}
			});
		}
	}

	
	@Override
	public void onPurchaseFinish(final String[] itemName,final PurchaseCenter_impl_base.PurchaseState[] purchaseState,final String[] purchaseToken,final byte[][] mReceipt,final int finishCallbackAddress) {
		// States become integers before posting, so the Runnable captures only plain data:
		// PURCHASED gives 1, RESTORED gives 2, any other state gives 0; for example [PURCHASED,
		// other, RESTORED] gives [1, 0, 2].
		final int[] purchaseStateIds = new int[ purchaseState.length ];
		for( int i = 0; i < purchaseState.length; ++i )
		{
			int s = 0;
			if (purchaseState[i] == PurchaseCenter_impl_base.PurchaseState.PURCHASED) 
			{
		        s = 1;
		    } 
			else if (purchaseState[i] == PurchaseCenter_impl_base.PurchaseState.RESTORED) 
			{
		    	s = 2;
		    }
			
			purchaseStateIds[i] = s;
		}
		
		AMTActivity gm = AMTActivity.get();
		if(gm!=null)
		{
			// Arrays go to the game thread as they are, index by index, so itemName,
			// purchaseStateIds, purchaseToken and mReceipt must all have the same length.
			gm.runInGameThread(new Runnable() {
				public void run() {
					AMTRoot.onPurchaseFinish(itemName, purchaseStateIds, purchaseToken, mReceipt, finishCallbackAddress);
				}
			});
		}

	}

	
	@Override
	public void onRequestProductInfoFinish(final String[] itemNames, final String[] titles, final String[] prices, final int finishCallbackAddress) {
		AMTActivity gm = AMTActivity.get();
		if(gm!=null)
		{
			// Titles and prices are passed on in the same order as itemNames.
			gm.runInGameThread(new Runnable() {
				public void run() {
					AMTRoot.onPurchaseRequestProductInfoFinish(itemNames, titles, prices, finishCallbackAddress);
				}
			});
		}
	}

	
	public boolean requestProductInfo(final String[] itemNames,final int finishCallbackAddress) {
		if(mPurchaseObserver == null) return false;
		return mPurchaseObserver.requestProductInfo(itemNames, finishCallbackAddress);

	}

	
	public boolean restorePurchases(final int finishCallbackAddress) {
		if(mPurchaseObserver==null) return false;
		return mPurchaseObserver.restorePurchases(finishCallbackAddress);
	}

	
	public void resume() {
		if(mPurchaseObserver!=null) 
			mPurchaseObserver.resume();
	}

	
	/**
	 * The activity is passed again here rather than taken from the constructor, so start can
	 * receive the current activity.
	 */
	public void start(AMTActivity activity) {
		if(mPurchaseObserver!=null) 
			mPurchaseObserver.start(activity);
	}

	
	public boolean startPurchase(final String itemName,final String itemType, final int finishCallbackAddress) {
		if(mPurchaseObserver == null) return false;
		return mPurchaseObserver.startPurchase(itemName, itemType, finishCallbackAddress);
	}

	
	public boolean startSubscribe(final String itemName,final String itemDescription, final int finishCallbackAddress) {
		if(mPurchaseObserver == null) return false;
		return mPurchaseObserver.startSubscribe(itemName, itemDescription, finishCallbackAddress);
	}

	
	public void stop() {
		if(mPurchaseObserver!=null) 
			mPurchaseObserver.stop();
	}


}
