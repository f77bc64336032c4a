/*
 * Shows web content in an Android WebView in place of the Unity player view, and reports load
 * results and close requests to native code through the stored pointer. The constructor builds a
 * RelativeLayout holding the WebView with a video-capable chrome client and a WebViewClient.
 * showWithUrl or showWithHtml loads content and pauses the player; once a page finishes, the
 * layout replaces the activity's content and this object becomes the app delegate for back
 * presses. removeView reverses that swap, resumes the player and clears the delegate, after which
 * the instance is not shown again because _hasParent is never set back to true.
 */
package shared.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import shared.Debug;
import shared.activity.ActivityManager;

public class WebView implements AppDelegate
{
	private android.webkit.WebView _webView;
	private RelativeLayout _layout;
	private long _webViewPointer;
	/**
	 * Starts true; cleared by removeView, so later page-finished events no longer swap the layout
	 * in and removeView does its work at most once.
	 */
	private boolean _hasParent;
	private UnityPlayer _unityPlayer;
	private VideoEnabledWebChromeClient _webChromeClient;
	
	public WebView(long webViewPointer)
	{
		_webViewPointer = webViewPointer;
		_unityPlayer = ActivityManager.Instance.getUnityPlayer();
		_hasParent = true;
		
		ActivityManager.Instance.postRunnableOnMainThread(new Runnable()
		{
			@SuppressLint("SetJavaScriptEnabled")
			public void run()
			{
				Context context = ActivityManager.Instance.getMainActivity();
				
				_layout = new RelativeLayout(context);
				// Both the container and the WebView are set to software rendering.
				_layout.setLayerType(android.webkit.WebView.LAYER_TYPE_SOFTWARE, null);
				
				_webView = new android.webkit.WebView(context);
				_webView.setLayerType(android.webkit.WebView.LAYER_TYPE_SOFTWARE, null);
				_layout.addView(_webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				WebSettings webSettings = _webView.getSettings();
				webSettings.setJavaScriptEnabled(true);
				
				// The WebView itself serves as the layout that the chrome client treats as
				// non-video content.
				ViewGroup nonVideoLayout = _webView;
				_webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout,_webView);
				_webView.setWebChromeClient(_webChromeClient);

				_webView.setWebViewClient(new WebViewClient()
				{
					@Override
					public void onPageFinished(android.webkit.WebView view, String url)
					{
						Debug.Log("WebView::onPageFinished()");
						super.onPageFinished(view, url);
						// The layout is shown only once a page has finished loading, so the Unity
						// view stays visible until then even though the player is already paused.
						if (_hasParent)
						{
							ActivityManager.Instance.setAppDelegate(WebView.this);
							Activity activity = ActivityManager.Instance.getMainActivity();
							activity.setContentView(_layout);
							nativeOnPageLoaded(_webViewPointer);
						}
					}
					
					@Override
					public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl)
					{
						Debug.Log("WebView::onReceivedError(WebView, " + errorCode + ")");
						super.onReceivedError(view, errorCode, description, failingUrl);
						
						// Only host-lookup errors close the view; other errors are logged and the
						// page stays as the WebView renders it.
						if (errorCode == ERROR_HOST_LOOKUP)
						{
							nativeOnPageFailedToLoad(_webViewPointer);
							removeView();
						}
					}
					
					@Override
					public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url)
					{
						boolean handled = false;
						
						// Any URL containing "vimeo" is opened in an external activity, and
						// returning true stops the WebView from loading it; all other URLs return
						// false and load in place.
						if (url.contains("vimeo"))
						{
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							Activity activity = ActivityManager.Instance.getMainActivity();
							activity.startActivity(browserIntent);
							handled = true;
						}
						return handled;
					}
				});
			}
		}, true);
	}
	
	private native void nativeOnPageLoaded(long webViewPointer);
	private native void nativeOnPageFailedToLoad(long webViewPointer);
	private native void nativeHide(long webViewPointer);

	private float getScaleFactor()
	{
		Context context = ActivityManager.Instance.getMainActivity();
		float scale = context.getResources().getDisplayMetrics().density;
		return scale;
	}
	
	private RelativeLayout.LayoutParams createNavigationButtonParams()
	{
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// 4.5 dp converted to pixels and truncated, e.g. density 1.5 gives 6.75, so 6 px.
		params.topMargin = (int)(4.5f * getScaleFactor());
		return params;
	}
	
	public void addNavigationBar(final String backButtonTitle, final String closeButtonTitle)
	{
		ActivityManager.Instance.postRunnableOnMainThread(new Runnable()
		{
			private String _backButtonTitle;
			private String _closeButtonTitle;
			public Runnable init(String backButtonTitle, String closeButtonTitle)
			{
				_backButtonTitle = backButtonTitle;
				_closeButtonTitle = closeButtonTitle;
				return this;
			}
			
			public void run()
			{
				Context context = ActivityManager.Instance.getMainActivity();

				RelativeLayout navigationBarLayout = new RelativeLayout(context);
				navigationBarLayout.setBackgroundColor(Color.argb(255, 180, 180, 180));
				// 48 dp in pixels, e.g. 96 at density 2.0; the WebView's bottom margin gets the
				// same value so the bottom-aligned bar does not cover page content.
				int layoutHeight = (int)(48.0f * getScaleFactor());
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, layoutHeight);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				// This cast holds because the constructor's runnable added the WebView to _layout
				// with RelativeLayout params; that runnable must have run before this one.
				RelativeLayout.LayoutParams webViewParams = (RelativeLayout.LayoutParams)_webView.getLayoutParams();
				webViewParams.bottomMargin = layoutHeight;
								
				_layout.addView(navigationBarLayout, params);
				_webChromeClient.setNavigationBar(navigationBarLayout);

				// Without an alignment rule the back button sits at the bar's left edge, while the
				// close button is aligned right.
				Button backButton = new Button(context);
				backButton.setText(_backButtonTitle);
				navigationBarLayout.addView(backButton, createNavigationButtonParams());
				backButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// Same path as a hardware back press: go back in history, or hide when
						// there is no history.
						onBackPressed();
					}
				});
				
				Button closeButton = new Button(context);
				closeButton.setText(_closeButtonTitle);
				
				RelativeLayout.LayoutParams layoutParams = createNavigationButtonParams();
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				navigationBarLayout.addView(closeButton, layoutParams);
				closeButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						nativeHide(_webViewPointer);
					}
				});
			}
		}.init(backButtonTitle, closeButtonTitle));
	}

	static public WebView Create(long webViewPointer)
	{
		return new WebView(webViewPointer);
	}
	
	public void showWithUrl(final String url)
	{
		ActivityManager.Instance.postRunnableOnMainThread(new Runnable()
		{
			private String _url;
			public Runnable init(String url)
			{
				_url = url;
				return this;
			}
			
			public void run()
			{
				Debug.Log("WebView::showWithUrl()");
				// The chrome client is attached again before every load.
				_webView.setWebChromeClient(_webChromeClient);
				_webView.loadUrl(_url);
				onOpenWebView();
			}
		}.init(url), true);
	}
	
	private boolean getHasParent()
	{
		return _hasParent;
	}
	
	private void onOpenWebView()
	{
		// Pauses the Unity player while web content is up; removeView resumes it.
		_unityPlayer.pause();
	}
	
	/**
	 * Unlike the other public methods, this runs on the calling thread without posting; the script
	 * runs in the current page because it is loaded as a javascript: URL.
	 */
	public void evaluateJavascript(String javascript)
	{
		Debug.Log("WebView::evaluateJavascript(" + javascript + ")");
		_webView.loadUrl("javascript:" + javascript);
	}
	
	public void showWithHtml(final String html)
	{
		ActivityManager.Instance.postRunnableOnMainThread(new Runnable()
		{
			private String _html;
			public Runnable init(String html)
			{
				_html = html;
				return this;
			}
			
			public void run()
			{
				Debug.Log("WebView::showWithHtml()");
				// The html is given as plain utf-8 text with no base URL, so relative links and
				// resources in it do not resolve.
				_webView.loadDataWithBaseURL(null, _html, "text/html", "utf-8", null);
				onOpenWebView();
			}
		}.init(html), true);
	}
	
	public void onBackPressed()
	{
		// While a video is fullscreen nothing happens; otherwise the WebView goes back if it has
		// history, and with no history native code is asked to hide the view.
		if (_webView.canGoBack() && !_webChromeClient.isVideoFullscreen())
		{
			_webView.goBack();
		}
		else
		{
			if (!_webChromeClient.isVideoFullscreen())
			{
				nativeHide(_webViewPointer);
			}
		}
	}
	
	public void removeView()
	{
		if (_hasParent)
		{
			_hasParent = false;
			_unityPlayer.resume();
			View playerView = _unityPlayer.getView();
			Activity activity = ActivityManager.Instance.getMainActivity();
			// Puts the Unity view back as the activity content and gives it focus so input returns
			// to the player.
			activity.setContentView(playerView);
			playerView.requestFocus();
			ActivityManager.Instance.setAppDelegate(null);
		}
	}
}
