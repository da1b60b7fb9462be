/*
 * Parses one purchase record from Google Play's JSON and keeps the raw text alongside the product
 * ID, developer payload and purchase token read from it. Missing fields become empty strings
 * through optString, so the getters give "" rather than null, and malformed JSON throws
 * JSONException from the constructor.
 */
package com.dalvetor.spotthenumber.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as Google Play reports it, in its JSON form; IabHelper checks its signature.
 */
public class Purchase
{
	private final String m_originalJson;
	private final String m_sku;
	private final String m_developerPayload;
	private final String m_token;

	public Purchase(String jsonPurchaseInfo) throws JSONException
	{
		m_originalJson = jsonPurchaseInfo;
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		m_sku = json.optString("productId");
		m_developerPayload = json.optString("developerPayload");
		m_token = json.optString("purchaseToken");
	}

	public String getSku()
	{
		return m_sku;
	}

	public String getDeveloperPayload()
	{
		return m_developerPayload;
	}

	public String getOriginalJson()
	{
		return m_originalJson;
	}

	public String getToken()
	{
		return m_token;
	}

	@Override
	public String toString()
	{
		return "Purchase: " + m_originalJson;
	}
}
