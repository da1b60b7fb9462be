/*
 * Holds the single registered payments provider in a static field and routes activity lifecycle
 * calls, purchases and price lookups to it. When no provider is set, each of these does nothing or
 * returns a default. Results travel back through the four native methods. The public callbacks
 * schedule those on the GL thread through runOnGLThread instead of calling them directly. The
 * callbacks read the provider's payment type only when they run, so a provider must still be
 * registered at that moment.
 */
package com.dalvetor.spotthenumber.payments;

import android.app.Activity;
import android.content.Intent;

import org.cocos2dx.lib.Cocos2dxActivity;

public final class PaymentsManager 
{
	/**
	 * These type codes are passed to native code. Only PAYMENT_NOT_AVAILABLE is produced in this
	 * class; the others come from each provider's getPaymentType, such as PAYMENT_GOOGLE from
	 * GooglePayments.
	 */
	public static final int PAYMENT_NOT_AVAILABLE = -1;
	public static final int PAYMENT_GOOGLE        = 1;
	public static final int PAYMENT_GOOGLE_SANDBOX= 2;
	public static final int PAYMENT_AMAZON        = 3;
	public static final int PAYMENT_AMAZON_SANDBOX= 4;
	public static final int PAYMENT_PAYPAL	      = 5;
	public static final int PAYMENT_PAYPAL_SANDBOX= 6;
	public static final int PAYMENT_SAMSUNG       = 11;
	public static final int PAYMENT_SAMSUNG_SANDBOX= 12;
	
	private static PaymentsProvider m_paymentsProvider=null;

	/**
	 * Replaces any provider set earlier. Passing null sends every forwarding method back to its
	 * no-op or default.
	 */
	public final static void setPaymentProvider(PaymentsProvider provider)
	{
		m_paymentsProvider = provider;
	}
	
	public final static PaymentsProvider getPaymentsProvider()
	{
		return m_paymentsProvider;
	}
	
	public static final void onCreate(Activity activity)
	{
		if (isProviderSet()) 
		{
	        m_paymentsProvider.onCreate(activity);
		}
	}

	public static final void onDestroy(Activity activity) 
	{
		if (isProviderSet()) 
		{		
			m_paymentsProvider.onDestroy(activity);
		}
	}
	
	public static final void onResume(Activity activity)
	{
		if (isProviderSet()) 
		{		
			m_paymentsProvider.onResume(activity);
		}
	}
	
	public static final void onPause(Activity activity) 
	{
		if (isProviderSet()) 
		{		
			m_paymentsProvider.onPause(activity);
		}
	}

	public static final void onStart(Activity activity)
	{
		if (isProviderSet()) 
		{		
			m_paymentsProvider.onStart(activity);
		}
	}
	
	public static final void onStop(Activity activity) 
	{
		if (isProviderSet()) 
		{		
			m_paymentsProvider.onStop(activity);
		}
	}
	
	public static final boolean onActivityResult(Cocos2dxActivity activity, int requestCode, int resultCode, Intent data)	
	{
		// Returns false when no provider is set; otherwise it returns whatever the provider
		// reports about handling the result.
		boolean ret = false;
		if (isProviderSet()) 
		{
			ret = m_paymentsProvider.onActivityResult(activity, requestCode, resultCode, data);
		}
		return ret;
	}
	
	/**
	 * The class lock covers only the hand-off, because the provider may move the work to another
	 * thread, as GooglePayments does with runOnUiThread.
	 */
	public static final synchronized void buy(String userID, String SKU, float price)
	{
		if (m_paymentsProvider != null)
		{
			m_paymentsProvider.buy(userID, SKU, price);
		}
	}
	
	public static final boolean isProviderSet()
	{
		return (m_paymentsProvider != null);
	}
	
	public static final int currentPaymentType()
	{
		// -1 tells the caller that no provider is registered.
		int ret = PAYMENT_NOT_AVAILABLE;
		if (m_paymentsProvider != null)
		{
			ret = m_paymentsProvider.getPaymentType();
		}
		
		return ret;
	}
	
	public static final void updateSkuDetails(final String SKUs)
	{
		if (m_paymentsProvider != null)
		{
			m_paymentsProvider.updateSKUDetails(SKUs);
		}
	}
	
	public static final String getItemPrice(String SKU)
	{
		// Returns an empty string when no provider is set, the same value GooglePayments returns
		// for an unknown SKU.
		String price = "";
		if (m_paymentsProvider != null)
		{
			price = m_paymentsProvider.getPrice(SKU);
		}
		return price;
	}
	
	// callbacks from java which call c++ code
	private static final native void iu();
	private static final native void pc(int paymentType, String userID, String SKU, float price, String purchaseToken);
	private static final native void pcl(int paymentType);
	private static final native void pf(String reason, int paymentType);
		
	public static final void itemsUpdated(Cocos2dxActivity activity)
	{
        activity.runOnGLThread(new Runnable() 
        {
            public void run() 
            {
                iu();
            }
        });
	}
	
	public static final void purchaseCompleted(Cocos2dxActivity activity
			                                  ,final String userID
			                                  ,final String SKU
			                                  ,final float price	
			                                  ,final String purchaseToken)
	{
        activity.runOnGLThread(new Runnable() 
        {
            public void run() 
            {
                // The payment type is read here on the GL thread, not at the moment
                // purchaseCompleted was called.
                pc(m_paymentsProvider.getPaymentType(), userID, SKU, price, purchaseToken);
            }
        });
	}

	public static final void purchaseCanceled(Cocos2dxActivity activity)
	{
        activity.runOnGLThread(new Runnable() 
        {
            public void run() 
            {
                pcl(m_paymentsProvider.getPaymentType());
            }
        });
	}
	
	public static final void purchaseFailed(Cocos2dxActivity activity
			                               ,final String reason)
	{
        activity.runOnGLThread(new Runnable() 
        {
            public void run() 
            {
                // The argument order differs from pc and pcl: the reason comes first, then the
                // payment type.
                pf(reason, m_paymentsProvider.getPaymentType());
            }
        });
		
	}
}
