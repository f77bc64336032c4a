package shared.ui;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows a page's HTML5 video fullscreen: the video view fills the video layout and the navigation
 * bar hides until the page or the user leaves fullscreen.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient
{
	private ViewGroup _videoLayout;
	private View _navigationBar;
	private View _videoView;
	private CustomViewCallback _videoViewCallback;

	/**
	 * The page stays shown under the video, so nonVideoLayout is left as it is.
	 */
	public VideoEnabledWebChromeClient(View nonVideoLayout, ViewGroup videoLayout)
	{
		_videoLayout = videoLayout;
	}

	public void setNavigationBar(View navigationBar)
	{
		_navigationBar = navigationBar;
	}

	public boolean isVideoFullscreen()
	{
		return _videoView != null;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback)
	{
		_videoView = view;
		_videoViewCallback = callback;
		_videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		if (_navigationBar != null) {
			_navigationBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onHideCustomView()
	{
		if (_videoView != null) {
			_videoLayout.removeView(_videoView);
			_videoView = null;
			if (_navigationBar != null) {
				_navigationBar.setVisibility(View.VISIBLE);
			}
			_videoViewCallback.onCustomViewHidden();
			_videoViewCallback = null;
		}
	}
}
