/*
 * Google Play build of the game activity: it fills the base class's hooks with a GooglePayments
 * provider, a GooglePlayRater and no extra ads.
 */
package com.lorrifen.match2win;

import android.os.Bundle;

import com.dalvetor.spotthenumber.helpers.GooglePlayRater;
import com.dalvetor.spotthenumber.helpers.MarketRater;
import com.dalvetor.spotthenumber.payments.GooglePayments;
import com.dalvetor.spotthenumber.payments.PaymentsManager;
import com.dalvetor.spotthenumber.payments.PaymentsProvider;
import com.lorrifen.wordarena.CommonActivity;

public class Match2WinActivity extends CommonActivity {

	@SuppressWarnings("unused")
	private static final String TAG = Match2WinActivity.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, so m_DeviceHelper already exists and the market and payments
		// hooks have already been called.
		m_DeviceHelper.setGooglePlayBuild(true);
	}
	
	/**
	 * Adds no ads of its own.
	 */
	@Override
	protected void initSpecificAds() {

	}
	
	@Override
	protected void initPaymentsProvider() {
	    PaymentsProvider paymentsProvider = new GooglePayments(this);
	    PaymentsManager.setPaymentProvider(paymentsProvider);		
	}
	
	@Override
	protected void initMarketProvider() {
		MarketRater marketRater = new GooglePlayRater();
		m_DeviceHelper.setMarketRater(marketRater);		
	}
	
}
