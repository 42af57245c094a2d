package com.evriren.billing;

/**
 * BasePurchaseObserver plus consuming a bought product, answered through the CompleteListener's
 * onPurchaseConsumed with the same itemName and callback address.
 */
public interface PurchaseCenter_impl_base extends BasePurchaseObserver
{
	boolean consumePurchase(String productId, String itemName, int callbackProc);
}
