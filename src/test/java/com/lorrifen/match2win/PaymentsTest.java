package com.lorrifen.match2win;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.PlayStore;
import com.dalvetor.spotthenumber.payments.PaymentsManager;

import org.junit.Test;

public class PaymentsTest extends AppTestCase {

	/** Google Play as it answers a paid buy: with the intent of its purchase screen. */
	private class PaidStore extends PlayStore {
		PaidStore() {
			super(Start.PRICES);
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			// Answers RESULT_OK (0) where the parent answers RESULT_USER_CANCELED, and adds the
			// purchase screen's intent.
			Bundle answer = response(0);
			// FLAG_IMMUTABLE is set because Android 12 and later require every PendingIntent to
			// state its mutability.
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
			return answer;
		}
	}

	@Test
	public void readsPricesFromTheStore() {
		start(new Intent());
		game("iu()");
		assertEquals(PaymentsManager.PAYMENT_GOOGLE, PaymentsManager.currentPaymentType());
		assertEquals("", PaymentsManager.getItemPrice("coins_100"));

		// Only coins_100 is in Start.PRICES, so the store returns details for it alone and gems_10
		// keeps the empty price.
		PaymentsManager.updateSkuDetails("coins_100,gems_10");
		until("no price", () -> !PaymentsManager.getItemPrice("coins_100").isEmpty());
		assertEquals("$0.99", PaymentsManager.getItemPrice("coins_100"));
		assertEquals("", PaymentsManager.getItemPrice("gems_10"));
	}

	@Test
	public void anUnpaidBuyIsCanceled() {
		start(new Intent());
		game("iu()");
		PaymentsManager.buy("player-1", "coins_100", 0.99f);
		// The plain PlayStore answers every buy with RESULT_USER_CANCELED, which is 1.
		game("pcl(1)");
	}

	@Test
	public void aPurchaseThatFailsVerificationFails() {
		start(new Intent(), new PaidStore());
		game("iu()");
		PaymentsManager.buy("player-1", "coins_100", 0.99f);
		assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);

		Intent purchase = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"coins_100\",\"purchaseToken\":\"t1\",\"developerPayload\":\"player-1\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		// 10001 is the request code of the buy above, so this result goes back to that buy.
		activity.onActivityResult(10001, Activity.RESULT_OK, purchase);
		game("pf(IABHELPER_VERIFICATION_FAILED, 1)");
	}

	@Test
	public void withoutBillingServiceABuyFails() throws InterruptedException {
		start(new Intent(), null);
		// Gives the main looper one pass even for 0 ms, since the loop checks the time only after
		// running.
		Start.runUiThread(0);
		PaymentsManager.buy("player-1", "coins_100", 0.99f);
		game("pf(IAB helper is not set up");
	}
}
