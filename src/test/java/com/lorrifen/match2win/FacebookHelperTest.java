/*
 * Checks what FacebookHelper's static calls pass to the game and to analytics for login, logout,
 * friend invites and publish permission. Each test starts with no active session and an executor
 * that only collects the SDK's background work, so no request reaches the network. Sessions come
 * from made-up access tokens, and Facebook's activities and dialogs are answered by hand.
 */
package com.lorrifen.match2win;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.dalvetor.spotthenumber.helpers.FacebookHelper;
import com.facebook.AccessToken;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.widget.WebDialog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class FacebookHelperTest extends AppTestCase {

	/** Facebook's background work (its requests) is kept here and never run: no network. */
	private final List<Runnable> facebookWork = new ArrayList<>();

	@Before
	public void startWithoutSession() {
		// Every task the SDK hands its executor is only added to the list, so asynchronous
		// requests never run; keepsLoggedInUserInformed runs its me request itself over a faked
		// connection.
		Settings.setExecutor(facebookWork::add);
		// The active session is static, so it is cleared here or one test's session would carry
		// into the next.
		Session.setActiveSession(null);
		start(new Intent());
	}

	private void openSession(String... permissions) {
		// The session holds just the permissions passed in; the tests use user_birthday for a
		// plain login and publish_actions for publishing.
		AccessToken token = AccessToken.createFromExistingAccessToken("token-1", null, null, null, Arrays.asList(permissions));
		Session.openActiveSessionWithAccessToken(activity, token, null);
		// Runs what opening the session posted to the main looper, so the session's state is
		// settled before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void logsInAndOut() {
		FacebookHelper.is();
		game("ak(false)");
		assertTrue(FacebookHelper.il());
		assertEquals("", FacebookHelper.a());

		FacebookHelper.li();
		hit("ec=fb_login", "ea=login");
		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.facebook.LoginActivity", login.intent.getComponent().getClassName());
		activity.onActivityResult(login.requestCode, Activity.RESULT_CANCELED, null);
		assertEquals(SessionState.CLOSED_LOGIN_FAILED, Session.getActiveSession().getState());

		openSession("user_birthday");
		assertFalse(FacebookHelper.il());
		assertEquals("token-1", FacebookHelper.a());
		FacebookHelper.lo();
		assertTrue(FacebookHelper.il());
		assertEquals("", FacebookHelper.a());
	}

	@Test
	public void invitesFriends() {
		openSession("user_birthday");
		FacebookHelper.il("111,222");
		WebDialog dialog = (WebDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		Bundle sent = new Bundle();
		sent.putString("request", "42");
		sent.putString("to[0]", "111");
		sent.putString("to[1]", "222");
		// Calls the dialog's listener as the dialog would after a sent invite: request id 42 to
		// users 111 and 222, with no error. Exactly one game line must then hold both ids.
		dialog.getOnCompleteListener().onComplete(sent, null);
		game("fi(true, ");
		assertEquals(1, count("game", "fi(true, ", "111,", "222,"));
	}

	@Test
	public void asksForPublishPermission() {
		openSession("user_birthday");
		FacebookHelper.p();
		hit("ec=fb_extended", "ea=publish_permissions", "el=request");
		assertEquals("com.facebook.LoginActivity", shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

		openSession("publish_actions");
		FacebookHelper.p();
		game("pp(true)");
	}

	@Test
	public void keepsLoggedInUserInformed() throws Exception {
		openSession("user_birthday");
		HttpURLConnection me = new HttpURLConnection(new URL("https://graph.facebook.com/me")) {
			@Override public int getResponseCode() { return 200; }
			@Override public InputStream getInputStream() { return new ByteArrayInputStream("{\"id\":\"7\"}".getBytes()); }
			@Override public void connect() {}
			@Override public void disconnect() {}
			@Override public boolean usingProxy() { return false; }
		};
		// executeConnectionAndWait runs the me request at once on the faked connection, which
		// answers 200 with id 7. The user is handed to a new FacebookHelper, the request's
		// callback.
		Request.executeConnectionAndWait(me, Arrays.asList(Request.newMeRequest(Session.getActiveSession(), new FacebookHelper(activity))));
		game("ak(true)");

		FacebookHelper.is();
		// Two ak(true) lines are expected: the one from the me request above and one more after
		// is().
		until("status check reports the login", () -> count("game", "ak(true)") == 2);

		FacebookHelper.p();
		activity.onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
		until("refused permission is reported", () -> count("game", "pp(false)") == 2);
		FacebookHelper.lo();
	}
}
