/*
 * Tests Gyroscope, VideoPlayer and VideoTexture on a launched activity. Sensor readings are packed
 * into one ten-float array. A streaming asset is copied out of a jar and played in a framed
 * VideoView that keeps its place across pause. A raw clip's size and length reach native. Each
 * video view is found inside the last container added to content.
 */
package shared.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import shared.TestHost;
import shared.input.Gyroscope;

@RunWith(RobolectricTestRunner.class)
public class MediaTest
{
	private ViewGroup _content;

	@Before
	public void start()
	{
		_content = TestHost.launch(null).get().findViewById(android.R.id.content);
	}

	/**
	 * Idles the main looper first, so queued view work has run before the last container is
	 * inspected.
	 */
	private VideoView lastVideoView()
	{
		shadowOf(Looper.getMainLooper()).idle();
		return (VideoView) ((ViewGroup) _content.getChildAt(_content.getChildCount() - 1)).getChildAt(0);
	}

	@Test
	public void gyroscopeReportsItsSensors()
	{
		SensorManager manager = (SensorManager) _content.getContext().getSystemService(Context.SENSOR_SERVICE);
		int[] types = { Sensor.TYPE_GRAVITY, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GAME_ROTATION_VECTOR };
		Sensor[] sensors = new Sensor[types.length];
		for (int i = 0; i < types.length; i++) {
			sensors[i] = ShadowSensor.newInstance(types[i]);
			shadowOf(manager).addSensor(sensors[i]);
		}
		Gyroscope gyroscope = Gyroscope.Create();
		// Before any event, all ten floats are zero except the last, which starts at 1.
		assertArrayEquals(new float[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 }, gyroscope.getData(), 0);
		gyroscope.registerListeners();
		// With both rotation sensors present, the game rotation vector gets no listener.
		assertFalse(shadowOf(manager).hasListener(gyroscope, sensors[3]));
		float[][] values = { { 1, 2, 3 }, { 4, 5, 6 }, { 7, 8, 9, 10 } };
		for (int i = 0; i < values.length; i++) {
			assertTrue(shadowOf(manager).hasListener(gyroscope, sensors[i]));
			shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors[i]).setValues(values[i]).build());
		}
		// Readings land in sensor order: gravity at 0-2, gyroscope at 3-5, rotation vector at 6-9.
		assertArrayEquals(new float[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }, gyroscope.getData(), 0);
		gyroscope.unregisterListeners();
		assertFalse(shadowOf(manager).hasListener(gyroscope));
	}

	@Test
	public void videoPlayerPlaysACopyOfTheStreamingAsset() throws Exception
	{
		File jar = File.createTempFile("assets", ".jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new ZipEntry("assets/intro.mp4"));
			out.write(new byte[] { 5, 6 });
		}
		// The asset folder is a jar:file URL ending in !/assets, so the entry must be read out of
		// the archive and copied to a file before playing.
		VideoPlayer player = VideoPlayer.Create(5, "jar:file:" + jar.getPath() + "!/assets", "intro.mp4");
		player.setFrame(400, 300, 200, 100);
		player.play();
		VideoView view = lastVideoView();
		File copy = new File(Uri.parse(shadowOf(view).getVideoURIString()).getPath());
		assertArrayEquals(new byte[] { 5, 6 }, Files.readAllBytes(copy.toPath()));
		RelativeLayout.LayoutParams frame = (RelativeLayout.LayoutParams) view.getLayoutParams();
		// setFrame(400, 300, 200, 100) gives a 200x100 view with left margin 400 - 200/2 = 300 and
		// bottom margin 300 - 100/2 = 250, so the first two arguments are the centre.
		assertEquals(List.of(200, 100, 300, 250), List.of(frame.width, frame.height, frame.leftMargin, frame.bottomMargin));

		view.seekTo(1500);
		player.pause();
		// Pausing hides the view; play then restores the 1500 ms position even though the view was
		// sought to 0.
		assertEquals(View.INVISIBLE, view.getVisibility());
		view.seekTo(0);
		player.play();
		assertEquals(1500, view.getCurrentPosition());
		shadowOf(view).getOnCompletionListener().onCompletion(null);
		player.stop();
		// stop detaches the container, yet the copied file survives a later play.
		assertNull(view.getParent().getParent());
		player.play();
		assertTrue(copy.exists());
		assertEquals(List.of("VideoPlayer.nativeInit(5, 1, 1)", "VideoPlayer.nativeOnVideoCompletion(5)"), TestHost.calls());
	}

	@Test
	public void videoTexturePlaysTheTutorialClip() throws Exception
	{
		VideoTexture texture = VideoTexture.Create(7, "ignored");
		VideoView view = lastVideoView();
		// The path argument is ignored: the raw tutorial resource plays instead.
		assertEquals("android.resource://com.raldanex.rewind/raw/video_tutorial_jump", shadowOf(view).getVideoURIString());

		// What the media engine reports of a 640x360, 12.5 s video.
		shadowOf(view).getOnPreparedListener().onPrepared(new MediaPlayer()
		{
			public int getVideoWidth() { return 640; }
			public int getVideoHeight() { return 360; }
			public int getDuration() { return 12500; }
		});
		texture.setTextureId(3);
		texture.onFrameChanged(0.5f);
		texture.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(view.getParent().getParent());
		// The 12500 ms duration arrives as 12.5 seconds; width and height pass through unchanged.
		assertEquals(List.of("VideoTexture.nativeInit(7, 12.5, 30, 640, 360)"), TestHost.calls());
	}
}
