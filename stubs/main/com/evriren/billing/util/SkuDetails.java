/* Stand-in for the Google Play billing client's SkuDetails: the title and price of one catalogue
 * entry, as a test added it through TestStore.addProduct. */
package com.evriren.billing.util;

public class SkuDetails
{
	private String mTitle;
	private String mPrice;

	SkuDetails(String title, String price)
	{
		mTitle = title;
		mPrice = price;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getPrice()
	{
		return mPrice;
	}
}
