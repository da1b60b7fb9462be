package com.dalvetor.spotthenumber.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: the owned purchases and the details of the items asked for.
 */
public class Inventory
{
	private final Map<String, SkuDetails> m_skuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> m_purchaseMap = new HashMap<String, Purchase>();

	/**
	 * Returns null for an SKU that the query did not include or the store does not sell.
	 */
	public SkuDetails getSkuDetails(String sku)
	{
		return m_skuMap.get(sku);
	}

	public List<Purchase> getAllPurchases()
	{
		return new ArrayList<Purchase>(m_purchaseMap.values());
	}

	void addSkuDetails(SkuDetails details)
	{
		m_skuMap.put(details.getSku(), details);
	}

	void addPurchase(Purchase purchase)
	{
		m_purchaseMap.put(purchase.getSku(), purchase);
	}
}
