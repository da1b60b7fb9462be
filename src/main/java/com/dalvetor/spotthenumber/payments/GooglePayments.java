/*
 * Implements the payments provider over IabHelper and turns its callbacks into PaymentsManager
 * notifications. The constructor creates the helper, and onCreate starts setup, then queries
 * inventory if setup succeeds. buy launches the purchase flow, and onActivityResult must forward
 * the billing activity's result so the helper can finish it. A successful purchase is consumed at
 * once, and only a successful consume reports purchaseCompleted. Each inventory query also
 * consumes every owned purchase and stores the inventory that getPrice reads. The activity, helper
 * and inventory are static and shared by all instances, while the listeners belong to each
 * instance.
 */
package com.dalvetor.spotthenumber.payments;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.dalvetor.spotthenumber.helpers.TrackingHelper;
import com.dalvetor.spotthenumber.util.IabHelper;
import com.dalvetor.spotthenumber.util.IabResult;
import com.dalvetor.spotthenumber.util.Inventory;
import com.dalvetor.spotthenumber.util.Purchase;
import com.dalvetor.spotthenumber.util.SkuDetails;

import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GooglePayments implements PaymentsProvider
{
	private static       Cocos2dxActivity m_activity = null;
	private static final String           TAG = GooglePayments.class.getSimpleName();
	private static       IabHelper        mHelper=null;
	private static       Inventory        mInventory=null;

    /**
     * Turns the purchase flow's response code into a PaymentsManager callback: the OK case defers
     * reporting to the consume listener, both cancel codes report purchaseCanceled, and the
     * remaining codes report purchaseFailed with the constant's name as the reason.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
	{
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		{
	        // If onDestroy disposed the helper before this callback arrives, the purchase is
	        // reported as failed with IABHELPER_NO_HELPER and is not consumed.
	        if ( mHelper != null )
	        {
		        switch(result.getResponse())
		        {
		        // general errors
		        case IabHelper.IABHELPER_SEND_INTENT_FAILED:
		        	PaymentsManager.purchaseFailed(m_activity, "IABHELPER_SEND_INTENT_FAILED");
		        	break;
		        	
		        case IabHelper.IABHELPER_VERIFICATION_FAILED:
		        	PaymentsManager.purchaseFailed(m_activity, "IABHELPER_VERIFICATION_FAILED");
		        	break;
		        	
		        case IabHelper.IABHELPER_BAD_RESPONSE:
		        	PaymentsManager.purchaseFailed(m_activity, "IABHELPER_BAD_RESPONSE");
		        	break;
		        	
		        case IabHelper.IABHELPER_MISSING_TOKEN:
		        	PaymentsManager.purchaseFailed(m_activity, "IABHELPER_MISSING_TOKEN");
		        	break;
		        	
		        case IabHelper.IABHELPER_UNKNOWN_PURCHASE_RESPONSE:
		        	PaymentsManager.purchaseFailed(m_activity, "IABHELPER_UNKNOWN_PURCHASE_RESPONSE");
		        	break;
		        	
		        case IabHelper.IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE:
		        	PaymentsManager.purchaseFailed(m_activity, "IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE");
		        	break;

		        case IabHelper.IABHELPER_INVALID_CONSUMPTION:
		        	PaymentsManager.purchaseFailed(m_activity, "IABHELPER_INVALID_CONSUMPTION");
		        	break;
		        	
		        case IabHelper.IABHELPER_REMOTE_EXCEPTION:
		        	PaymentsManager.purchaseFailed(m_activity, "IABHELPER_REMOTE_EXCEPTION");
		        	break;
		        	
		        case IabHelper.IABHELPER_UNKNOWN_ERROR:
		        	PaymentsManager.purchaseFailed(m_activity, "IABHELPER_UNKNOWN_ERROR");
		        	break;

		        case IabHelper.IABHELPER_ERROR_BASE:
		        	PaymentsManager.purchaseFailed(m_activity, "IABHELPER_ERROR_BASE");
		        	break;
		        	
		        case IabHelper.BILLING_RESPONSE_RESULT_OK:
		        	try
		        	{
			        	// Completion is reported later, from mConsumeFinishedListener, and only if
			        	// consumption succeeds. If consumeAsync throws, the exception is sent as a
			        	// tracking event and no PaymentsManager callback is made.
			        	mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		        	}
		        	catch(Exception ex)
		        	{
		        		TrackingHelper.sendEvent("exception", "GooglePayments::onIabPurchaseFinished", ex.getMessage(), 0);
		        	}
		        	break;

		        case IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
					try
					{
		        		//update inventory
			        	mHelper.queryInventoryAsync(mGotInventoryListener);
					}
					catch(Exception ex)
					{
		        		TrackingHelper.sendEvent("exception", "GooglePayments::onIabPurchaseFinished", ex.getMessage(), IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
					}
		        	// The inventory query above consumes everything owned, yet this purchase is
		        	// reported as failed right away, without waiting for that query.
		        	PaymentsManager.purchaseFailed(m_activity, "BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
		        	break;
		        	
		        case IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
		        	PaymentsManager.purchaseFailed(m_activity, "BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED");
		        	break;
		        	
		        case IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED:
		        case IabHelper.IABHELPER_USER_CANCELLED:
		        	PaymentsManager.purchaseCanceled(m_activity);
		        	break;
		        	
		        case IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
		        	PaymentsManager.purchaseFailed(m_activity, "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE");
		        	break;
		        	
		        case IabHelper.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
		        	PaymentsManager.purchaseFailed(m_activity, "BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE");
		        	break;
		        	
		        case IabHelper.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
		        	PaymentsManager.purchaseFailed(m_activity, "BILLING_RESPONSE_RESULT_DEVELOPER_ERROR");
		        	break;
		        	
		        case IabHelper.BILLING_RESPONSE_RESULT_ERROR:
		        	PaymentsManager.purchaseFailed(m_activity, "BILLING_RESPONSE_RESULT_ERROR");
		        	break;
		        	
		        default:
		        {
		    		// Codes without a case get a numeric reason; for example, a response of 9
		    		// becomes IABHELPER_ERROR_9.
		    		String error = String.format("IABHELPER_ERROR_%d", result.getResponse());
		        	PaymentsManager.purchaseFailed(m_activity, error);
		        }
		            break;
		        }
	        }
	        else
	        {
	        	PaymentsManager.purchaseFailed(m_activity, "IABHELPER_NO_HELPER");
	        }
		}
	};	

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
	{
		public void onConsumeFinished(Purchase purchase, IabResult result) 
		{
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			if (result.isSuccess()) 
			{
				// successfully consumed, so report the completed purchase
				Log.d(TAG, "Consumption successful. Provisioning.");
				// The developer payload, which buy passes to launchPurchaseFlow as its last
				// argument, goes back as userID. The price is always sent as 0, and the purchase's
				// original JSON is sent as the purchase token.
				PaymentsManager.purchaseCompleted(m_activity
						                         ,purchase.getDeveloperPayload()
						                         ,purchase.getSku()
						                         ,0
						                         ,purchase.getOriginalJson());
			}
			else 
			{
				complain("Error while consuming: " + result);
				// Consume failures get a numeric reason too; for example, response 8 gives
				// IABHELPER_CONSUME_ERROR_8.
				String error = String.format("IABHELPER_CONSUME_ERROR_%d", result.getResponse());
				PaymentsManager.purchaseFailed(m_activity, error);
			}
			Log.d(TAG, "End consumption flow.");
		}
	};
	
	IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() 
	{
		// Bulk consumption results are only logged, and this listener makes no PaymentsManager
		// call. It indexes results by purchase position, so both lists are expected to line up one
		// to one.
		public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) 
		{
                for(int i = 0; i < purchases.size(); i++)
                {
                    Log.d(TAG, "Consumption finished. Purchase: " + purchases.get(i) + ", result: " + results.get(i));
                }
			
			Log.d(TAG, "End multi consumption flow.");
		}
	};

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
		{
			Log.d(TAG, "Query inventory finished.");

	        // Have we been disposed of in the meantime? If so, quit.
	        if (mHelper == null) return;
	
	        // Is it a failure?
	        if (result.isFailure()) 
	        {
	            complain("Failed to query inventory: " + result);
	            return;
	        }
	
	        Log.d(TAG, "Query inventory was successful.");

	        List<Purchase> purchases = inventory.getAllPurchases();
	        // The inventory is stored before consuming, so getPrice sees SKU details from the
	        // latest successful query. A failed query keeps the previous inventory.
	        mInventory = inventory;
	        
	    	try
	        {
		        mHelper.consumeAsync(purchases, mConsumeMultiFinishedListener);
		        // itemsUpdated is signalled as soon as consumeAsync has started, without waiting
		        // for the consume results. It is skipped if consumeAsync throws.
		        PaymentsManager.itemsUpdated(m_activity);
	        }
	        catch(Exception ex)
	        {
	        	TrackingHelper.sendEvent("exception", "GooglePayments::onQueryInventoryFinished", ex.getMessage(), 0);
	        }
		}
	};
			
	
	
	public GooglePayments(Cocos2dxActivity activity)
	{
    	// A second instance replaces the static activity and helper that every instance and
    	// listener uses.
    	m_activity = activity;
    	String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    	mHelper = new IabHelper(m_activity, base64EncodedPublicKey);
	}
	
	public void onCreate(final Activity activity) 
	{
		mHelper.enableDebugLogging(false);

		try
		{
			// Setup is asynchronous: the inventory query starts only from this callback after
			// setup reports success, and a failed setup is only logged.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
			{
				public void onIabSetupFinished(IabResult result) 
				{
			        Log.d(TAG, "Setup finished.");
			        if (!result.isSuccess()) 
			        {
			            complain("Problem setting up in-app billing: " + result);
		
			            return;
			        }
			
					// IAB is set up; get an inventory of stuff we own.
		        	if (mHelper != null) mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			});
		}
		catch(Exception ex)
		{
        	TrackingHelper.sendEvent("exception", "GooglePayments::onCreate", ex.getMessage(), 0);
		}
	}

	public void onResume(Activity activity) 
	{
	}

	public void onStart(Activity activity) 
	{
	}

	public void onStop(Activity activity) 
	{
	}

	public void onPause(Activity activity)
	{
	}

	public void onDestroy(Activity activity)  			
	{
		if (mHelper != null) 
		{
			mHelper.dispose();
		}
		// The listeners, onActivityResult and updateSKUDetails all check for this null to detect
		// disposal.
		mHelper = null;
	}

	// enables payments by showing UI etc
	public void buy(final String userID, final String SKU, final float price)
	{
		if (m_activity != null)
		{
			m_activity.runOnUiThread(
					new Runnable() 
					{
						public void run() 
						{
							// Any exception from launching the flow, including one caused by a
							// missing helper, is reported through purchaseFailed with the
							// exception message as the reason.
							try
							{
								mHelper.launchPurchaseFlow(m_activity, SKU, 10001,   
										                   mPurchaseFinishedListener, userID);
							}
					    	catch(Exception ex)
					    	{
					    		PaymentsManager.purchaseFailed(m_activity, ex.getMessage());
					    	}
						}
					});
		}
	}

	// when onCreate or UI interaction returns
	// this should be called here to let 3rd party payments or billing plugins 
	// know about the result
	public boolean onActivityResult(Cocos2dxActivity activity, int requestCode,int resultCode,Intent data)
	{
		boolean ret = false;
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (mHelper != null)
        {
        	try
        	{
        		// Returns true only when the helper handled the result. It returns false when the
        		// helper is gone, when the helper does not claim the result, or when the call
        		// throws; a throw also sends a tracking event and calls purchaseCanceled.
        		ret = mHelper.handleActivityResult(requestCode, resultCode, data);
        	}
        	catch(Exception ex)
        	{
        		TrackingHelper.sendEvent("exception", "GooglePayments::onActivityResult", ex.getMessage(), 0);
        		// try to get billing to return to original state
        		PaymentsManager.purchaseCanceled(activity);
        	}
        }
        return ret;
	}
	
	public int getPaymentType()
	{
		return PaymentsManager.PAYMENT_GOOGLE;
	}

	void complain(String message) {
		Log.e(TAG, "**** Google Payments error: " + message);
	}

	public String getStoreName()
	{
		return "Google Play";
	}

	// get taxation
	public double getTaxRate()
	{
		// TrackingHelper multiplies the purchase price by this rate to record tax; for example, a
		// price of 5.0 gives 1.5.
		return 0.3;
	}
	
	public void updateSKUDetails(final String SKUs)
	{
		if (m_activity != null && mHelper != null)
		{
			m_activity.runOnUiThread(
					new Runnable() 
					{
						public void run() 
						{
							// SKUs arrive as one comma-separated string, so "a,b" becomes the list
							// [a, b]. Spaces around the commas are not trimmed.
							List<String> listSKU = Arrays.asList(SKUs.split(","));
							try
							{
								// The true flag also requests SKU details, which getPrice reads
								// from the stored inventory once this query finishes.
								mHelper.queryInventoryAsync(true, listSKU, mGotInventoryListener);
							}
							catch(Exception ex)
							{
								TrackingHelper.sendEvent("exception", "updateSKUDetails", ex.getMessage(), 0);
							}
						}
					});
		}
	}
	
	public String getPrice(String SKU)
	{
		// Returns the store's price string, or an empty string if no inventory has been stored yet
		// or it has no details for this SKU.
		String price = "";
		if (mInventory != null)
		{
			SkuDetails details = mInventory.getSkuDetails(SKU);					
			if (details != null)
				price = details.getPrice();
		}
		
		return price;
	}
}
