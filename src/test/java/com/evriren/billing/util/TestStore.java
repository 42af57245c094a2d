package com.evriren.billing.util;

/**
 * Changes the billing stand-in's store, which offers no way to do so itself. This class lies in the
 * test sources alone, so the store can be changed from tests only: the main build answers unpaid.
 */
public class TestStore
{
	public static void addProduct(String sku, String title, String price)
	{
		IabHelper.sCatalogue.put(sku, new SkuDetails(title, price));
	}

	/** The next purchase flows for sku end bought when the store screen answers RESULT_OK. */
	public static void markBought(String sku)
	{
		IabHelper.sBought.add(sku);
	}

	public static void setSetupFails(boolean fails)
	{
		IabHelper.sSetupFails = fails;
	}

	public static void reset()
	{
		IabHelper.sCatalogue.clear();
		IabHelper.sBought.clear();
		IabHelper.sOwned.clear();
		IabHelper.sSetupFails = false;
	}
}
