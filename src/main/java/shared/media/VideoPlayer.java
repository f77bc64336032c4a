/*
 * Shows a video in a VideoView laid over the main activity's content, on behalf of native code
 * identified by a pointer. The constructor posts setup to the main thread. It builds the layout
 * and view, then resolves the source: a content URI served by ZipFileContentProvider when the
 * "Main" expansion exists, otherwise a temp file copied from a jar URL. It then calls nativeInit.
 * setFrame stores geometry that the first play applies. play, pause and stop each run on the main
 * thread and share _didPlay and _videoPosition, so a pause followed by a play resumes where
 * playback stopped. Completion is forwarded to native code.
 */
package shared.media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import shared.Debug;
import shared.activity.ActivityManager;
import shared.activity.ZipFileContentProvider;

public class VideoPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener
{
	/**
	 * Passed back unchanged in every native call so the native side can find its own object.
	 */
	private long		_videoPlayerPointer;
	private VideoView 	_videoView;
	private MediaPlayer	_mediaPlayer;
	private RelativeLayout _videoLayout;
	private String 		_streamingAssetsPath;
	private File		_tempFile;
	/**
	 * True from the first play until stop; it decides whether play attaches and places the layout
	 * or only resumes.
	 */
	private boolean 	_didPlay;
	private int 		_x;
	private int 		_y;
	private int 		_width;
	private int 		_height;
	/**
	 * Milliseconds saved by pause and sought to by the next resuming play.
	 */
	private int			_videoPosition;
	private String		_videoPath;
	
	@SuppressLint("DefaultLocale")
	public VideoPlayer(final long videoPlayerPointer, String streamingAssetsPath, String videoPath)
	{
		_videoPlayerPointer = videoPlayerPointer;
		_videoView = null;
		_streamingAssetsPath = streamingAssetsPath;
		_videoLayout = null;
		_tempFile = null;
		_didPlay = false;
		_videoPath = videoPath;
		
		ActivityManager.Instance.postRunnableOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				Activity activity = ActivityManager.Instance.getMainActivity();
				_videoLayout = new RelativeLayout(activity);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				_videoLayout.setLayoutParams(layoutParams);
				_videoLayout.setGravity(Gravity.LEFT | Gravity.BOTTOM);
				_videoView = new VideoView(activity);
				_videoLayout.addView(_videoView);

				if (ActivityManager.Instance.getMainActivity().getHasExpansion("Main")) {
					_videoPath = "content://" + ZipFileContentProvider.GetAuthorityString() + "/assets/" + _videoPath;
				}
				else {
	                //read the temp file
	                try {
	                	// The streaming assets path must be a jar URL, because the connection is
	                	// cast to JarURLConnection.
	                	URL url = new URL(_streamingAssetsPath + "/" + _videoPath);
	                	JarURLConnection urlConnection = (JarURLConnection)url.openConnection();
						// The temp file stays for a play after stop() and is removed when the VM exits.
						_tempFile = File.createTempFile("tempVideoFile", ".tmp");
						
		                InputStream in = urlConnection.getInputStream();
		                FileOutputStream out = new FileOutputStream(_tempFile);
		                // Copies in 1025-byte chunks until read returns no more bytes.
		                byte[] buf = new byte[1025];
		                int len;
		                try {
			                while ( (len = in.read(buf)) > 0 ) {
			                    out.write(buf, 0, len);
			                }
		                }
		                finally {
			                try
			                {
			                    in.close();
			                    out.close();
			                }
			                catch ( IOException e ) {
			                	Debug.Log("Problem closing streams");
			                }
		                }
		                // Get the filepath in the url format for the VideoView
		                _videoPath = Uri.fromFile(_tempFile).toString(); 
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				_videoView.setOnCompletionListener(VideoPlayer.this);
				_videoView.setOnPreparedListener(VideoPlayer.this);
				_videoView.setVideoURI(Uri.parse(_videoPath));
				// Called after the source is set; the layout is not attached to the activity until
				// the first play.
				nativeInit(_videoPlayerPointer, 1, 1);
			}
		});
	}
	
	public static VideoPlayer Create(final long videoPlayerPointer, String streamingAssetsPath, String videoPath)
	{
		return new VideoPlayer(videoPlayerPointer, streamingAssetsPath, videoPath);
	}
	
	/**
	 * Only stored. It takes effect on the next play that attaches the layout, that is the first
	 * after construction or after stop; a resuming play keeps the old placement.
	 */
	public void setFrame(int x, int y, int width, int height)
	{
		Debug.Log(String.format("VideoPlayer::setFrame(%d, %d, %d, %d)", x, y, width, height));
		_x = x;
		_y = y;
		_width = width;
		_height = height;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		Debug.Log("VideoPlayer::onPrepared()");
		_mediaPlayer = mediaPlayer;		
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		Debug.Log("VideoPlayer::onCompletion()");
		// Native code is always notified from the main thread.
		ActivityManager.Instance.postRunnableOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				nativeOnVideoCompletion(_videoPlayerPointer);
			}
		});
	}
	
	public void play()
	{
		Debug.Log("VideoPlayer::play()");
		
		ActivityManager.Instance.postRunnableOnMainThread(new Runnable() {
			@Override
			public void run() {
				// Resuming: the view is already attached and placed, so it is only shown again and
				// returned to the saved position.
				if (_didPlay) {
					_videoView.setVisibility(View.VISIBLE);
					_videoView.seekTo(_videoPosition);
					_videoView.start();
				}
				else {
					_didPlay = true;
					Activity activity = ActivityManager.Instance.getMainActivity();

					ViewGroup contentViewGroup = (ViewGroup) activity.findViewById(android.R.id.content);
					contentViewGroup.addView(_videoLayout);

					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					layoutParams.width = _width;
					layoutParams.height = _height;
					// x and y are treated as the frame's center. For example, x=400 with width=200
					// gives leftMargin 300, and y=300 with height=100 gives bottomMargin 250.
					layoutParams.leftMargin = _x - _width / 2; 
					layoutParams.bottomMargin = _y - _height / 2; 
					_videoView.setLayoutParams(layoutParams);
					_videoView.setZOrderOnTop(true);
					_videoView.start();
				}
			}
		});
	}
	
	public void pause()
	{
		Debug.Log("VideoPlayer::pause()");

		ActivityManager.Instance.postRunnableOnMainThread(new Runnable() {
			@Override
			public void run() {
				// The position is saved before pausing so the next play can seek back. The view is
				// hidden rather than detached.
				_videoPosition = _videoView.getCurrentPosition();
				_videoView.pause();
				_videoView.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	public void stop()
	{
		Debug.Log("VideoPlayer::stop()");
			
		ActivityManager.Instance.postRunnableOnMainThread(new Runnable() {
			@Override
			public void run() {
				// Reset so the next play attaches the layout again and applies the latest setFrame
				// values.
				_didPlay = false;
				_videoView.stopPlayback();
				
				ViewGroup videoParent = (ViewGroup) _videoLayout.getParent();
				// The parent is null when stop comes before any play, because the layout is only
				// attached on the first play.
				if (videoParent != null) {
					videoParent.removeView(_videoLayout);
				}
				
				// The temp file is kept, as the view opens it again on the next play, and is
				// removed when the VM exits.
                if (_tempFile != null && _tempFile.exists()) {
	                _tempFile.deleteOnExit();
                }
            }
		});
	}
	
	private native void nativeInit(long videoPlayerPointer, int width, int height);
	private native void nativeOnVideoCompletion(long videoPlayerPointer);
}
