/*
 * Wraps Google Play's in-app billing service behind callbacks. startSetup binds to the service and
 * marks it usable only when in-app items are supported, and the purchase, query and consume calls
 * check that mark first. A purchase leaves through a buy intent and comes back through
 * handleActivityResult, which matches it against the stored request code and listener. Inventory
 * queries and consumption run on new threads against the service reference taken at call time,
 * then post their results to the main looper. Each purchase read from the service is checked
 * against the app's RSA public key before it is reported as a success or added to an inventory.
 */
package com.dalvetor.spotthenumber.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Client for Google Play's in-app billing service (version 3). startSetup binds to the service;
 * every other call needs a successful setup first and throws IllegalStateException without one.
 * Queries and consumption run on a worker thread, and their listeners are called on the UI
 * thread.
 */
public class IabHelper
{
	// Google Play's response codes
	public static final int BILLING_RESPONSE_RESULT_OK                  = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED       = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE    = 4;
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR     = 5;
	public static final int BILLING_RESPONSE_RESULT_ERROR               = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED  = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED      = 8;

	// the helper's own codes
	public static final int IABHELPER_ERROR_BASE                 = -1000;
	public static final int IABHELPER_REMOTE_EXCEPTION           = -1001;
	public static final int IABHELPER_BAD_RESPONSE               = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED        = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED         = -1004;
	public static final int IABHELPER_USER_CANCELLED             = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE  = -1006;
	public static final int IABHELPER_MISSING_TOKEN              = -1007;
	public static final int IABHELPER_UNKNOWN_ERROR              = -1008;
	public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
	public static final int IABHELPER_INVALID_CONSUMPTION        = -1010;

	private static final String TAG = "IabHelper";
	/**
	 * Passed as the API version on every service call; the setup check in startSetup asks about
	 * this same version.
	 */
	private static final int API_VERSION = 3;
	/**
	 * Every support check, buy, purchase query and details query uses this one item type, so
	 * subscriptions are never requested or listed.
	 */
	private static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener
	{
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	private final Context m_context;
	private final String m_publicKey;
	/**
	 * Bound to the main looper, so listeners of the async queries and of consumption run on the UI
	 * thread whatever thread did the work.
	 */
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private boolean m_debugLog = false;
	/**
	 * Set only by a successful isBillingSupported in startSetup and cleared by dispose;
	 * launchPurchaseFlow, queryInventoryAsync and consumeAsync throw through checkSetupDone while
	 * it is false.
	 */
	private boolean m_setupDone = false;
	private IInAppBillingService m_service = null;
	private ServiceConnection m_serviceConnection = null;
	/**
	 * Request code of the last purchase flow started; handleActivityResult ignores any other code.
	 * Before any flow it is 0, but the null listener still makes handleActivityResult return
	 * false.
	 */
	private int m_requestCode;
	/**
	 * Set only just before the buy intent starts, so the early-return error paths never leave a
	 * listener waiting for an activity result.
	 */
	private OnIabPurchaseFinishedListener m_purchaseListener = null;

	/**
	 * base64PublicKey is the app's licence key from the Play console; every purchase's signature
	 * is checked against it.
	 */
	public IabHelper(Context context, String base64PublicKey)
	{
		// Holding the application context keeps the helper from holding an Activity, and
		// bindService and unbindService both go through this same context.
		m_context = context.getApplicationContext();
		m_publicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable)
	{
		m_debugLog = enable;
	}

	private void logDebug(String message)
	{
		if (m_debugLog) Log.d(TAG, message);
	}

	/**
	 * Binds to the billing service and reports, on the UI thread, whether it supports in-app
	 * billing.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		// Connection callbacks arrive on the main thread, so the setup listener calls made inside
		// them run on the UI thread.
		m_serviceConnection = new ServiceConnection()
		{
			public void onServiceDisconnected(ComponentName name)
			{
				logDebug("Billing service disconnected.");
				m_service = null;
			}

			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				m_service = IInAppBillingService.Stub.asInterface(binder);
				// asInterface gives null only for a null binder; the listener then hears
				// BILLING_UNAVAILABLE and setup stays undone.
				if (m_service == null)
				{
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
							"Billing service unavailable on device."));
					return;
				}
				try
				{
					int response = m_service.isBillingSupported(API_VERSION, m_context.getPackageName(), ITEM_TYPE_INAPP);
					// Example: a response of 3 (billing unavailable) leaves m_setupDone false and
					// passes 3 to the listener, so a later launchPurchaseFlow throws
					// IllegalStateException.
					m_setupDone = response == BILLING_RESPONSE_RESULT_OK;
					listener.onIabSetupFinished(new IabResult(response,
							m_setupDone ? "Setup successful." : "In-app billing is not supported."));
				}
				catch (RemoteException e)
				{
					// m_setupDone stays false here as well, because the assignment above is never
					// reached.
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
							"RemoteException while setting up in-app billing."));
				}
			}
		};

		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// bindService needs an explicit intent, so the Play Store package is named and the bind
		// can reach no other app.
		intent.setPackage("com.android.vending");
		if (!m_context.bindService(intent, m_serviceConnection, Context.BIND_AUTO_CREATE))
		{
			// Nulling the connection after a failed bind keeps dispose from unbinding something
			// that was never bound; this listener call runs on the caller's thread, not from a
			// callback.
			m_serviceConnection = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/**
	 * Unbinds from the service; the helper can't be used afterwards.
	 */
	public void dispose()
	{
		m_setupDone = false;
		// The guard lets dispose run after a failed bind, or a second time, when no connection is
		// held.
		if (m_serviceConnection != null)
		{
			m_context.unbindService(m_serviceConnection);
		}
		m_serviceConnection = null;
		m_service = null;
		m_purchaseListener = null;
	}

	private void checkSetupDone(String operation)
	{
		if (!m_setupDone)
		{
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	/**
	 * Asks the service for a buy intent and starts it; the result comes back through
	 * handleActivityResult with the same request code.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String developerPayload)
	{
		checkSetupDone("launchPurchaseFlow");
		IabResult result;
		try
		{
			// The developer payload travels with the purchase and comes back in its JSON as
			// developerPayload, which Purchase exposes.
			Bundle buyIntentBundle = m_service.getBuyIntent(API_VERSION, m_context.getPackageName(), sku,
					ITEM_TYPE_INAPP, developerPayload);
			// A bundle without RESPONSE_CODE counts as OK; see getResponseCode.
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku + "."), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Both are stored before the intent starts, because the result arrives later through
			// the activity and handleActivityResult matches against them.
			m_requestCode = requestCode;
			m_purchaseListener = listener;
			// The three zeros are flagsMask, flagsValues and extraFlags, and the empty Intent adds
			// nothing to the buy intent.
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
			return;
		}
		catch (IntentSender.SendIntentException e)
		{
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		}
		catch (RemoteException e)
		{
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
		}
		// Reached only from the two catch blocks; the success path and the non-OK path both return
		// above.
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Returns false for any result but the purchase flow's. Otherwise reads the purchase that
	 * Google Play returned, checks its signature, tells the purchase listener and returns true.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// False tells the caller that this result belongs to some other request and was left
		// untouched.
		if (requestCode != m_requestCode || m_purchaseListener == null) return false;

		IabResult result;
		Purchase purchase = null;
		// Cancellation is tested first, so a cancel reports USER_CANCELLED even when data is null.
		if (resultCode == Activity.RESULT_CANCELED)
		{
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		}
		else if (data == null)
		{
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in the purchase result.");
		}
		else if (resultCode != Activity.RESULT_OK)
		{
			// Any result code other than RESULT_OK and RESULT_CANCELED, such as an app-defined
			// one, lands here.
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		}
		else
		{
			// getExtras may be null; getResponseCode then returns OK, the two getStringExtra calls
			// return null, and the result becomes UNKNOWN_ERROR below.
			int response = getResponseCode(data.getExtras());
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				result = new IabResult(response, "Problem purchasing item.");
			}
			else if (purchaseData == null || signature == null)
			{
				result = new IabResult(IABHELPER_UNKNOWN_ERROR, "No purchase data or signature in the result.");
			}
			else
			{
				try
				{
					// The purchase is parsed before its signature is checked, so on a verification
					// failure the listener still receives the parsed Purchase along with the
					// failure result.
					purchase = new Purchase(purchaseData);
					result = verifyPurchase(purchaseData, signature)
							? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.")
							: new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for " + purchase.getSku() + ".");
				}
				catch (JSONException e)
				{
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		logDebug("Purchase finished: " + result);
		m_purchaseListener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener)
	{
		// Owned purchases only; no item details are fetched.
		queryInventoryAsync(false, null, listener);
	}

	/**
	 * Reads the owned purchases and, with querySkuDetails, the details of those and of moreSkus.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener)
	{
		checkSetupDone("queryInventory");
		// The reference is copied before the thread starts, so a dispose that nulls m_service in
		// the meantime doesn't change the service the worker calls.
		final IInAppBillingService service = m_service;
		new Thread(new Runnable()
		{
			public void run()
			{
				// The listener receives this inventory even on failure, holding whatever was added
				// before the error.
				final Inventory inventory = new Inventory();
				final IabResult result = queryInventory(service, inventory, querySkuDetails, moreSkus);
				m_handler.post(new Runnable()
				{
					public void run()
					{
						listener.onQueryInventoryFinished(result, inventory);
					}
				});
			}
		}).start();
	}

	private IabResult queryInventory(IInAppBillingService service, Inventory inventory,
			boolean querySkuDetails, List<String> moreSkus)
	{
		try
		{
			// Purchases are queried first because querySkuDetails collects the SKUs of the
			// purchases just added.
			int response = queryPurchases(service, inventory);
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				return new IabResult(response, "Error refreshing inventory (querying owned items).");
			}
			if (querySkuDetails)
			{
				response = querySkuDetails(service, inventory, moreSkus);
				if (response != BILLING_RESPONSE_RESULT_OK)
				{
					return new IabResult(response, "Error refreshing inventory (querying prices of items).");
				}
			}
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
		}
		catch (RemoteException e)
		{
			// Remote and parse failures end the query with a helper code instead of escaping from
			// the worker thread.
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		}
		catch (JSONException e)
		{
			return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
	}

	/**
	 * Adds the owned purchases whose signature holds; the others are left out.
	 */
	private int queryPurchases(IInAppBillingService service, Inventory inventory) throws RemoteException, JSONException
	{
		// A null token asks for the first page; each page returns the token for the next, and the
		// loop stops when it is null or empty.
		String continuationToken = null;
		do
		{
			Bundle owned = service.getPurchases(API_VERSION, m_context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK) return response;

			ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The two lists are read by index in step: purchase i is checked against signature i.
			if (purchases == null || signatures == null) return IABHELPER_BAD_RESPONSE;
			for (int i = 0; i < purchases.size(); i++)
			{
				// A purchase that fails verification is logged and dropped, the rest of the page
				// is still added, and the query still reports OK.
				if (verifyPurchase(purchases.get(i), signatures.get(i)))
				{
					// Inventory keys purchases by SKU, so a second purchase with the same SKU
					// replaces the first.
					inventory.addPurchase(new Purchase(purchases.get(i)));
				}
				else
				{
					Log.w(TAG, "Purchase signature verification failed: not added. " + purchases.get(i));
				}
			}
			continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		}
		while (!TextUtils.isEmpty(continuationToken));
		return BILLING_RESPONSE_RESULT_OK;
	}

	private int querySkuDetails(IInAppBillingService service, Inventory inventory, List<String> moreSkus)
			throws RemoteException, JSONException
	{
		ArrayList<String> skus = new ArrayList<String>();
		// Example: owned purchases of "a" and moreSkus ["a","b"] give the list ["a","b"]; the
		// contains check keeps "a" from appearing twice.
		for (Purchase purchase : inventory.getAllPurchases())
		{
			skus.add(purchase.getSku());
		}
		if (moreSkus != null)
		{
			for (String sku : moreSkus)
			{
				if (!skus.contains(sku)) skus.add(sku);
			}
		}
		// With nothing to ask about it returns OK without calling the service, and the inventory
		// holds no details.
		if (skus.isEmpty()) return BILLING_RESPONSE_RESULT_OK;

		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", skus);
		Bundle details = service.getSkuDetails(API_VERSION, m_context.getPackageName(), ITEM_TYPE_INAPP, query);
		ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
		// The response code is read only when the list is missing; a missing list with an OK code,
		// or no code at all, still counts as a bad response.
		if (detailsList == null)
		{
			int response = getResponseCode(details);
			return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
		}
		for (String json : detailsList)
		{
			// Only SKUs present in DETAILS_LIST get details; getSkuDetails returns null for any
			// other.
			inventory.addSkuDetails(new SkuDetails(json));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
	{
		// The single purchase is wrapped in a one-element list, so the single listener can read
		// index 0.
		List<Purchase> purchases = new ArrayList<Purchase>();
		purchases.add(purchase);
		consumeAsync(purchases, listener, null);
	}

	public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener)
	{
		consumeAsync(purchases, null, listener);
	}

	private void consumeAsync(final List<Purchase> purchases, final OnConsumeFinishedListener singleListener,
			final OnConsumeMultiFinishedListener multiListener)
	{
		checkSetupDone("consume");
		// Copied for the same reason as in queryInventoryAsync: a concurrent dispose can't null
		// the worker's service.
		final IInAppBillingService service = m_service;
		new Thread(new Runnable()
		{
			public void run()
			{
				final List<IabResult> results = new ArrayList<IabResult>();
				for (Purchase purchase : purchases)
				{
					// Consumptions run one after another on a single thread; one failure doesn't
					// stop the rest, and results line up by index with purchases.
					results.add(consume(service, purchase));
				}
				m_handler.post(new Runnable()
				{
					public void run()
					{
						// The public overloads pass exactly one non-null listener, and the
						// single-purchase one always comes with a one-element list, so index 0
						// exists.
						if (singleListener != null) singleListener.onConsumeFinished(purchases.get(0), results.get(0));
						if (multiListener != null) multiListener.onConsumeMultiFinished(purchases, results);
					}
				});
			}
		}).start();
	}

	private IabResult consume(IInAppBillingService service, Purchase purchase)
	{
		String token = purchase.getToken();
		// Purchase turns a missing purchaseToken into "", so such a purchase is rejected here
		// without calling the service.
		if (TextUtils.isEmpty(token))
		{
			return new IabResult(IABHELPER_MISSING_TOKEN, "Purchase of " + purchase.getSku() + " has no token.");
		}
		try
		{
			int response = service.consumePurchase(API_VERSION, m_context.getPackageName(), token);
			// The service's code is passed through unchanged; for example 8 (item not owned) gives
			// a failure whose message starts "Error consuming".
			return new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ")
					+ purchase.getSku() + ".");
		}
		catch (RemoteException e)
		{
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku() + ".");
		}
	}

	/**
	 * Google Play gives the code as an int, some versions as a long; no code means OK.
	 */
	private static int getResponseCode(Bundle bundle)
	{
		// A null bundle, or one without the key, yields OK.
		Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
		if (code == null) return BILLING_RESPONSE_RESULT_OK;
		// Number covers both Integer and Long, so a Long 7 becomes 7 (item already owned); a value
		// of any other type, such as a String, becomes BAD_RESPONSE.
		if (code instanceof Number) return ((Number) code).intValue();
		return IABHELPER_BAD_RESPONSE;
	}

	/**
	 * Checks the data's SHA1withRSA signature against the app's public key. A key that can't be
	 * read passes nothing.
	 */
	private boolean verifyPurchase(String signedData, String signature)
	{
		try
		{
			// The key is decoded and rebuilt on every call from the Base64 X.509
			// SubjectPublicKeyInfo given to the constructor.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(m_publicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(signedData.getBytes());
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (GeneralSecurityException e)
		{
			Log.e(TAG, "Purchase signature can't be verified: " + e);
			return false;
		}
		catch (IllegalArgumentException e)
		{
			Log.e(TAG, "Key or signature is not Base64: " + e);
			return false;
		}
	}
}
