/* Stand-in for the Google Play billing client's Inventory: what one query of IabHelper's store
 * found, the owned purchases by SKU and the catalogue details of the SKUs asked about. */
package com.evriren.billing.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory
{
	private Map<String, Purchase> mPurchases = new LinkedHashMap<String, Purchase>();
	private Map<String, SkuDetails> mDetails = new HashMap<String, SkuDetails>();

	Inventory(Map<String, Purchase> purchases, Map<String, SkuDetails> details)
	{
		mPurchases.putAll(purchases);
		mDetails.putAll(details);
	}

	public boolean hasPurchase(String sku)
	{
		return mPurchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku)
	{
		return mPurchases.get(sku);
	}

	public boolean hasDetails(String sku)
	{
		return mDetails.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku)
	{
		return mDetails.get(sku);
	}

	public List<String> getAllOwnedSkus()
	{
		return new ArrayList<String>(mPurchases.keySet());
	}
}
