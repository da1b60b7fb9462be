package com.dalvetor.spotthenumber.payments;

import android.app.Activity;
import android.content.Intent;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Contract for store back ends used through PaymentsManager. The lifecycle methods follow the
 * hosting activity's lifecycle.
 */
public interface PaymentsProvider 
{
	/**
	 * GooglePayments starts billing setup here, so this must run after construction and before
	 * purchases.
	 */
	void onCreate(Activity activity);
	void onResume(Activity activity);
	void onStart(Activity activity);
	void onStop(Activity activity);
	void onPause(Activity activity);
	/**
	 * After this, the Google provider reports purchase results as failures, and onActivityResult
	 * returns false.
	 */
	void onDestroy(Activity activity);
	
	// enables payments by showing UI etc
	void buy(final String userID, final String SKU, final float price);

	// when onCreate or UI interaction returns
	// this should be called here to let 3rd party payments or billing plugins 
	// know about the result
	boolean onActivityResult(Cocos2dxActivity activity, int requestCode, int resultCode, Intent data);
	
	// get platform id - usually this is a constant
	int getPaymentType();

	// get human readable store name
	String getStoreName();

	// get taxation
	double getTaxRate();
	
	// pass it a list of SKUs and this function should update platform record 
	// for that and get latest pricing and any specific details
	void updateSKUDetails(String SKUs);
	
	// get the latest price for an item 
	// (update sku details should be called before this is called)
	String getPrice(String SKU);

}
