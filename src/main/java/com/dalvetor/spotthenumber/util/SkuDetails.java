package com.dalvetor.spotthenumber.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's details as the store lists them; the price is formatted for the user's locale.
 */
public class SkuDetails
{
	private final String m_sku;
	private final String m_price;

	public SkuDetails(String jsonSkuDetails) throws JSONException
	{
		JSONObject json = new JSONObject(jsonSkuDetails);
		m_sku = json.optString("productId");
		m_price = json.optString("price");
	}

	public String getSku()
	{
		return m_sku;
	}

	public String getPrice()
	{
		return m_price;
	}
}
