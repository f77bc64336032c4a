/*
 * Plays a video in a VideoView whose drawing is redirected into a bitmap, then copies that bitmap
 * into a GL texture chosen by native code. The constructor posts setup to the main thread, which
 * builds the layout and the custom view, attaches them and starts playback. The source is always
 * the app's raw resource video_tutorial_jump, whatever videoPath was given. onPrepared allocates
 * the bitmap at the video's size and reports duration and size through nativeInit. Native code
 * then has to call setTextureId, and onFrameChanged on the GL thread uploads each frame. destroy
 * stops playback and detaches the layout.
 */
package shared.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES20;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import shared.Debug;
import shared.activity.ActivityManager;

public class VideoTexture implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
	private long		_videoTexturePointer;
	private VideoView	_videoView;
	private MediaPlayer _mediaPlayer;
	private RelativeLayout _videoLayout;
	private Buffer		_frameBuffer;
	private int 		_textureId;
	private String		_videoPath;
	private MediaMetadataRetriever	_mediaRetriever;
	private Bitmap		_frameBitmap;

	public VideoTexture(final long videoTexturePointer, String videoPath) {
		_videoTexturePointer = videoTexturePointer;
		_videoPath = videoPath;
		_videoView = null;
		_videoLayout = null;

		ActivityManager.Instance.postRunnableOnMainThread(new Runnable() {

			@Override
			public void run() {
				Activity activity = ActivityManager.Instance.getMainActivity();
				_videoLayout = new RelativeLayout(activity);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				_videoLayout.setLayoutParams(layoutParams);
				_videoLayout.setGravity(Gravity.CENTER);
				_videoView = new VideoView(activity)
				{
					@Override
					protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
					{
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
						// The measured size is forced to 256 by 256 after the normal measure,
						// whatever the video's size.
						setMeasuredDimension(256,256);
					}

					@Override
					public void draw(Canvas c)
					{
						// Before onPrepared the bitmap is null and no frame is captured. The
						// invalidate after this block schedules another draw either way, so the
						// view keeps redrawing.
						if (_frameBitmap != null) {
							// The canvas is retargeted to _frameBitmap, then its pixels are copied
							// into a fresh _frameBuffer. Locked against onFrameChanged on the GL
							// thread, which reads both.
							synchronized (VideoTexture.this) {
								c.setBitmap(_frameBitmap);
								super.draw(c);

								_frameBuffer = ByteBuffer.allocate(_frameBitmap.getByteCount());
								_frameBitmap.copyPixelsToBuffer(_frameBuffer);
							}
						}
						this.invalidate();
					}
				};
				// The view's own draw is not called without this, so no frames would reach the
				// bitmap.
				_videoView.setWillNotDraw(false);
				_videoView.setLayoutParams(layoutParams);
				_videoLayout.addView(_videoView);

				_videoView.setOnCompletionListener(VideoTexture.this);
				_videoView.setOnPreparedListener(VideoTexture.this);
				_videoPath = "android.resource://" + activity.getPackageName() + "/raw/video_tutorial_jump";
				_videoView.setVideoURI(Uri.parse(_videoPath));

				ViewGroup contentViewGroup = (ViewGroup) activity.findViewById(android.R.id.content);
				contentViewGroup.addView(_videoLayout);
				_videoView.start();
				_videoView.setZOrderOnTop(true);
			}
		}, true);
	}

	public static VideoTexture Create(final long videoTexturePointer, String videoPath)
	{
		return new VideoTexture(videoTexturePointer, videoPath);
	}

	public void setTextureId(int textureId)
	{
		Debug.Log("VideoTexture::setTextureId("+textureId+")");

		_textureId = textureId;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		Debug.Log("VideoTexture::onPrepared()");
		_mediaPlayer = mediaPlayer;

		final int videoWidth = _mediaPlayer.getVideoWidth();
		final int videoHeight = _mediaPlayer.getVideoHeight();

		// ARGB_8888 takes 4 bytes per pixel; a 640x360 video gives a 921,600-byte bitmap and
		// buffer.
		_frameBitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);

		_frameBuffer = ByteBuffer.allocate(_frameBitmap.getByteCount());

		// Duration is converted from milliseconds to seconds, for example 12500 ms becomes 12.5,
		// and is passed with a fixed frame rate of 30.
		nativeInit(_videoTexturePointer, _mediaPlayer.getDuration()/1000.f, 30.f, videoWidth, videoHeight);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		Debug.Log("VideoTexture::onCompletion()");

		ActivityManager.Instance.postRunnableOnMainThread(new Runnable() {

			@Override
			public void run() {
			}
		});
	}

	/**
	 * Synchronized with the capture block in draw. It does nothing until the bitmap exists and a
	 * nonzero texture id is set. glTexSubImage2D only replaces existing storage, so the texture
	 * must already be allocated at least at the video's width and height.
	 */
	public synchronized void onFrameChanged(float frameTime)
	{
		if ((_frameBitmap != null) && (_textureId != 0)) {

			_frameBuffer = ByteBuffer.allocate(_frameBitmap.getByteCount());

			_frameBitmap.copyPixelsToBuffer(_frameBuffer);
			// GL reads from the buffer's position, which the copy left at its end
			_frameBuffer.rewind();

			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _textureId);
			GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, _mediaPlayer.getVideoWidth(), _mediaPlayer.getVideoHeight(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, _frameBuffer);
		}
	}

	public void destroy()
	{
		Debug.Log("VideoTexture::destroy()");

		ActivityManager.Instance.postRunnableOnMainThread(new Runnable() {

			@Override
			public void run() {
				_videoView.stopPlayback();

				// The layout is attached by the constructor's runnable, which was posted earlier,
				// so its parent is the activity's content view here.
				ViewGroup videoParent = (ViewGroup) _videoLayout.getParent();
				videoParent.removeView(_videoLayout);
			}
		});

	}

	// Native functions
	private native void nativeInit(long videoTexturePointer, float duration, float frameRate, float width, float height);

}
