/*
 * Sends analytics hits through one shared Tracker that setActivity builds from the analytics XML
 * resource. Every other method does nothing until setActivity has run, because each one first
 * checks the stored activity. The send methods post their work to the activity's UI thread, so the
 * synchronized class lock covers only queuing the Runnable, not sending the hit. sendPurchase
 * reads the tax rate and store name from whichever payments provider is registered when its
 * Runnable runs.
 */
package com.dalvetor.spotthenumber.helpers;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.dalvetor.spotthenumber.R;
import com.dalvetor.spotthenumber.payments.PaymentsManager;

import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;

public final class TrackingHelper 
{
	private static Tracker mTracker  = null;
	private static Cocos2dxActivity m_activity = null;
	
	public static void setActivity(Cocos2dxActivity activity)
	{
		// The null checks elsewhere test only this field, not mTracker, so the activity and
		// tracker are meant to be set together here.
		m_activity = activity;
		// Obtain the shared Tracker instance.
		GoogleAnalytics analytics = GoogleAnalytics.getInstance( m_activity );
		mTracker = analytics.newTracker(R.xml.analytics);
		mTracker.enableAdvertisingIdCollection(true);
	}
	
	
    public static void onStart()
    {
    	if (m_activity != null)
    	{
	        GoogleAnalytics.getInstance(m_activity).reportActivityStart(m_activity);
    	}
    }

    public static void onStop() 
    {
    	if (m_activity != null)
    	{
    		// Each stop after setActivity logs an app_flow/stop event with an empty label and
    		// value 0, then ends automatic activity reporting.
    		sendEvent("app_flow", "stop", "", 0);
    		GoogleAnalytics.getInstance(m_activity).reportActivityStop(m_activity);
    	}
    }

    
	public synchronized static void sendEvent(final String category, final String action, final String label, final long value)
	{
		if (m_activity != null)
		{
			m_activity.runOnUiThread(
					new Runnable() 
					{
						public void run() 
						{
							mTracker.send(new HitBuilders.EventBuilder()
								.setCategory(category)
								.setAction(action)
								.setLabel(label)
								.setValue(value)
								.build());							
						}
					});
		}
	}

	public static synchronized void sendScreenView(final String screen)
	{
		if (m_activity != null)
		{
			m_activity.runOnUiThread(
					new Runnable() 
					{
						public void run() 
						{
							mTracker.setScreenName(screen);
							mTracker.send(new HitBuilders.AppViewBuilder().build());
						}
					});
		}
	}

	public static synchronized void sendPurchase(final String SKU, final float price)
	{
		if (m_activity != null)
		{
			m_activity.runOnUiThread(
					new Runnable() 
					{
						public void run() 
						{
							// Each call gets a fresh random UUID, so two purchases of the same SKU
							// are recorded as two separate transactions.
							String transaction = UUID.randomUUID().toString();
							// Tax is price times the provider's rate; with GooglePayments' 0.3, a
							// price of 2.0 gives 0.6. The provider returned here is not
							// null-checked, so one must be registered when this runs.
							double tax = price * PaymentsManager.getPaymentsProvider().getTaxRate();

					        // Transaction.
					        Product  product = new Product()
					            .setId(SKU)
					            .setName(SKU)
					            .setCategory("Powerups")
					            .setPrice(price)
					            .setQuantity(1);

					        // Revenue is the full price with quantity 1, and the store name from
					        // the provider is recorded as the affiliation.
					        ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
					        		.setTransactionId(transaction)
					        		.setTransactionAffiliation(PaymentsManager.getPaymentsProvider().getStoreName())
					        		.setTransactionRevenue(price)
					        		.setTransactionTax(tax);
					        
					        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
					          .addProduct(product)
					          .setProductAction(productAction);
										        
							// The screen name stays on the shared tracker, so later hits carry
							// "transaction" until sendScreenView sets another one.
							mTracker.setScreenName("transaction");
							mTracker.send(builder.build());
						}
					});
		}
	}
}
