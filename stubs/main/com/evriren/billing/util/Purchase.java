/* Stand-in for the Google Play billing client's Purchase: one bought product. Its original JSON is
 * built with org.json from the SKU, a fresh purchase token, the purchase time and the developer
 * payload; no signing key exists here, so the signature is plain text derived from that JSON. */
package com.evriren.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Purchase
{
	/** The only state this store gives a purchase: bought. */
	static final int STATE_PURCHASED = 0;

	private String mSku;
	private String mDeveloperPayload;
	String mToken;
	private String mOriginalJson;
	private String mSignature;

	Purchase(String sku, String developerPayload)
	{
		mSku = sku;
		mDeveloperPayload = developerPayload;
		mToken = UUID.randomUUID().toString();
		try
		{
			JSONObject json = new JSONObject();
			json.put("productId", sku);
			json.put("purchaseToken", mToken);
			json.put("purchaseTime", System.currentTimeMillis());
			json.put("purchaseState", STATE_PURCHASED);
			json.put("developerPayload", developerPayload);
			mOriginalJson = json.toString();
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
		mSignature = "unsigned:" + UUID.nameUUIDFromBytes(mOriginalJson.getBytes());
	}

	public String getSku()
	{
		return mSku;
	}

	public String getDeveloperPayload()
	{
		return mDeveloperPayload;
	}

	public int getPurchaseState()
	{
		return STATE_PURCHASED;
	}

	public String getOriginalJson()
	{
		return mOriginalJson;
	}

	public String getSignature()
	{
		return mSignature;
	}
}
