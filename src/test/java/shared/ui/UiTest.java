/*
 * Robolectric tests of the ActivityIndicator, AlertView and WebView wrappers on an activity
 * launched before each test through TestHost. Much of their work is posted to the main looper, so
 * tests call idle before reading dialogs or views. The WebView tests reach the private _webView by
 * reflection to drive the Android WebView's clients directly, and each test that checks callbacks
 * compares, in order, the native and player calls TestHost recorded.
 */
package shared.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import com.raldanex.rewind.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.List;

import shared.TestHost;
import shared.activity.ActivityManager;

@RunWith(RobolectricTestRunner.class)
public class UiTest
{
	private UnityPlayerActivity _activity;

	@Before
	public void start()
	{
		// Launched with no installer package; the activity is kept so the tests can find its
		// content view and the activities it starts.
		_activity = TestHost.launch(null).get();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void activityIndicatorShowsMovesAndHides()
	{
		ActivityIndicator indicator = ActivityIndicator.Create();
		indicator.setMessage("Saving");
		indicator.show();
		// show must act at once, with no idle, leaving a ProgressDialog as the latest dialog.
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Saving", shadowOf(dialog).getMessage());
		assertFalse(shadowOf(dialog).isCancelable());
		indicator.setPosition(10, 20);
		// setPosition(10, 20) must land in the dialog window's layout y, here 20.
		assertEquals(20, dialog.getWindow().getAttributes().y);
		indicator.hide();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void alertViewReportsTheClickedButtonsIndex()
	{
		// Four labels but only three dialog buttons: "Ignored" must be dropped, and the index
		// reported is the label's place in the array, No 0, Later 1, Yes 2, on the negative,
		// neutral and positive buttons.
		AlertView.Create(3, "Title", "Message", new String[] { "No", "Later", "Yes", "Ignored" });
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Title", shadowOf(dialog).getTitle());
		assertEquals("Message", shadowOf(dialog).getMessage());
		assertFalse(shadowOf(dialog).isCancelable());
		int[] buttons = { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE };
		for (int button : buttons) {
			dialog.getButton(button).performClick();
			idle();
		}
		assertEquals("No Later Yes", dialog.getButton(buttons[0]).getText() + " " + dialog.getButton(buttons[1]).getText() + " "
				+ dialog.getButton(buttons[2]).getText());
		assertEquals(List.of("AlertView.nativeOnClose(3, 0)", "AlertView.nativeOnClose(3, 1)", "AlertView.nativeOnClose(3, 2)"),
				TestHost.calls());
	}

	/**
	 * Idles first so the WebView made by Create exists, then reads the private _webView field by
	 * reflection; renaming that field breaks these tests.
	 */
	private android.webkit.WebView createWebView(WebView web) throws Exception
	{
		idle();
		Field field = WebView.class.getDeclaredField("_webView");
		field.setAccessible(true);
		return (android.webkit.WebView) field.get(web);
	}

	@Test
	public void webViewShowsPagesAndGivesTheScreenBack() throws Exception
	{
		WebView web = WebView.Create(8);
		android.webkit.WebView view = createWebView(web);
		ShadowWebView shadow = shadowOf(view);
		web.showWithUrl("https://example.com/");
		idle();
		assertEquals("https://example.com/", shadow.getLastLoadedUrl());
		WebViewClient client = shadow.getWebViewClient();
		// Finishing a page must place the WebView's parent first in the content view, make the
		// WebView the app delegate and report nativeOnPageLoaded.
		client.onPageFinished(view, "https://example.com/");
		ViewGroup content = _activity.findViewById(android.R.id.content);
		assertSame(view.getParent(), content.getChildAt(0));
		assertSame(web, ActivityManager.Instance.getAppDelegate());
		// HTML holding # and % must reach loadDataWithBaseURL unchanged.
		web.showWithHtml("<p>#1 100%</p>");
		idle();
		assertEquals("<p>#1 100%</p>", shadow.getLastLoadDataWithBaseURL().data);

		// A vimeo.com link must be taken over, returning true, and opened by a separately started
		// activity viewing that URL.
		assertTrue(client.shouldOverrideUrlLoading(view, "https://vimeo.com/1"));
		assertEquals("https://vimeo.com/1", shadowOf(_activity).getNextStartedActivity().getDataString());
		web.evaluateJavascript("go()");
		assertEquals("javascript:go()", shadow.getLastLoadedUrl());

		// A load error must report nativeOnPageFailedToLoad; removeView then puts the Unity player
		// back first in the content, clears the app delegate and resumes the player.
		client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://example.com/");
		web.removeView();
		assertSame(ActivityManager.Instance.getUnityPlayer(), content.getChildAt(0));
		assertNull(ActivityManager.Instance.getAppDelegate());
		assertEquals(List.of("UnityPlayer.pause()", "WebView.nativeOnPageLoaded(8)", "UnityPlayer.pause()",
				"WebView.nativeOnPageFailedToLoad(8)", "UnityPlayer.resume()"), TestHost.calls());
	}

	@Test
	public void navigationBarAndFullscreenVideo() throws Exception
	{
		WebView web = WebView.Create(6);
		android.webkit.WebView view = createWebView(web);
		// The bar is expected as the second child of the WebView's parent, with the back button
		// first and the close button second.
		web.addNavigationBar("Back", "Close");
		ViewGroup bar = (ViewGroup) ((ViewGroup) view.getParent()).getChildAt(1);
		assertEquals("Back", ((android.widget.Button) bar.getChildAt(0)).getText());
		assertEquals("Close", ((android.widget.Button) bar.getChildAt(1)).getText());
		// Close reports the first nativeHide(6).
		bar.getChildAt(1).performClick();

		shadowOf(view).setCanGoBack(true);
		// With history, back must call goBack once instead of hiding.
		bar.getChildAt(0).performClick();
		assertEquals(1, shadowOf(view).getGoBackInvocations());

		View video = new View(_activity);
		boolean[] hidden = { false };
		WebChromeClient chrome = shadowOf(view).getWebChromeClient();
		// A fullscreen video must be added into the WebView with the bar hidden; back is then
		// ignored, so the goBack count stays 1, and hiding the video removes it, shows the bar
		// again and runs the callback.
		chrome.onShowCustomView(video, () -> hidden[0] = true);
		assertSame(view, video.getParent());
		assertEquals(View.GONE, bar.getVisibility());
		web.onBackPressed();
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		chrome.onHideCustomView();
		assertNull(video.getParent());
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertTrue(hidden[0]);

		shadowOf(view).setCanGoBack(false);
		// With no history, back hides the view, which gives the second nativeHide(6).
		web.onBackPressed();
		assertEquals(List.of("WebView.nativeHide(6)", "WebView.nativeHide(6)"), TestHost.calls());
	}
}
