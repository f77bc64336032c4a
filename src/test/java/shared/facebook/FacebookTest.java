/*
 * Drives FbManager against the Facebook SDK while no server answers. A cached token opens the
 * session silently and reports log-in to native. Without a token, log-in starts LoginActivity, and
 * a cancel there closes the session with no native call. postPicture sends staging, object and
 * publish requests that each fail and log. start resets the SDK's static state so each test begins
 * with no application and no session.
 */
package shared.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;

import shared.TestHost;

/** Facebook's servers are absent: the SDK's requests go to this machine, where nothing answers. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest
{
	/**
	 * Shadow of the launched activity, used to catch activities started for a result and to return
	 * results to them.
	 */
	private ShadowActivity _activity;

	@Before
	public void start() throws Exception
	{
		// Each test is a new process: the SDK forgets the previous test's application.
		Field staticContext = Session.class.getDeclaredField("staticContext");
		staticContext.setAccessible(true);
		// The field is private, so reflection sets it; null works as the target because the field
		// is static.
		staticContext.set(null, null);
		Settings.setFacebookDomain("localhost");
		// SDK tasks run on the calling thread, so a request completes before the call that issued
		// it returns.
		Settings.setExecutor(Runnable::run);
		// No session may carry over, since activateApp keeps an existing one, as the second test
		// shows.
		Session.setActiveSession(null);
		_activity = shadowOf(TestHost.launch(null).get());
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void cachedTokenLogsInAndLogOutClearsIt()
	{
		Bundle token = new Bundle();
		TokenCachingStrategy.putToken(token, "cached-token");
		// One hour ahead, so the cached token is still valid when loaded.
		TokenCachingStrategy.putExpirationDate(token, new Date(System.currentTimeMillis() + 3600000));
		TokenCachingStrategy.putLastRefreshDate(token, new Date());
		TokenCachingStrategy.putSource(token, AccessTokenSource.FACEBOOK_APPLICATION_WEB);
		TokenCachingStrategy.putPermissions(token, List.of("publish_actions"));
		SharedPreferencesTokenCachingStrategy cache = new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication());
		cache.save(token);

		FbManager.Instance.activateApp("1234", new String[] { "publish_actions" });
		FbManager.Instance.logIn();
		idle();
		assertTrue(Session.getActiveSession().isOpened());
		assertEquals(List.of("FbManager.nativeOnLogIn()"), TestHost.calls());

		FbManager.Instance.logOut();
		// Log-out must also empty the token cache, whose contents alone were enough for the silent
		// log-in above.
		assertFalse(TokenCachingStrategy.hasTokenInformation(cache.load()));
	}

	@Test
	public void logInShowsTheLoginUiWhoseResultReachesTheSession() throws Exception
	{
		FbManager.Instance.activateApp("1234", new String[] { "publish_actions" });
		Session session = Session.getActiveSession();
		FbManager.Instance.activateApp("5678", new String[] { "user_friends" });
		// The second activateApp keeps the first session, so its permissions stay those of the
		// first call.
		assertSame(session, Session.getActiveSession());

		FbManager.Instance.logIn();
		Intent login = _activity.getNextStartedActivityForResult().intent;
		assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		// The request extra is serialized so its permission names can be searched as text.
		new ObjectOutputStream(request).writeObject(login.getSerializableExtra("request"));
		assertTrue(request.toString().contains("publish_actions"));
		assertFalse(request.toString().contains("user_friends"));

		_activity.receiveResult(login, Activity.RESULT_CANCELED, null);
		idle();
		assertTrue(session.isClosed());
		// A cancelled log-in reaches no native callback.
		assertEquals(List.of(), TestHost.calls());

		FbManager.Instance.logIn();
		// Once the session has closed, logging in again starts a new login screen.
		assertEquals("com.facebook.LoginActivity", _activity.getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void postPictureSendsOneBatchOfThreeRequests()
	{
		FbManager.Instance.activateApp("1234", new String[] { "publish_actions" });
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4x4 bitmap compressed to PNG gives real image bytes to stage.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		FbManager.Instance.setPostPictureParam("namespace_type", "rewind:comic");
		FbManager.Instance.setPostPictureParam("namespace_action", "rewind:make");
		FbManager.Instance.setPostPictureParam("object", "comic");
		FbManager.Instance.postPicture(ByteBuffer.wrap(png.toByteArray()));
		idle();
		// Each of the three requests logs its own error under App::Java, which shows that all
		// three were sent and their callbacks ran.
		List<String> log = TestHost.calls("App::Java");
		assertTrue(log.contains("FACEBOOK DEBUG: ERROR IMAGE STAGING"));
		assertTrue(log.contains("FACEBOOK DEBUG: ERROR OBJECT REQUEST CALLBACK"));
		assertTrue(log.contains("FACEBOOK DEBUG: ERROR PUBLISH REQUEST CALLBACK"));
	}
}
