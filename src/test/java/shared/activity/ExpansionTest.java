/*
 * Tests the expansion-file flow. A Play install without the main obb shows a progress dialog and
 * starts DownloaderService, whose refusal, progress and completion reach the activity's dialog. A
 * sideloaded install, or one whose obb already exists, starts no download. ZipFileContentProvider
 * serves entries of the main obb by path. The download service is advanced by calling
 * onStartCommand on the instance TestHost created, using the intent the activity started.
 */
package shared.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import shared.TestHost;
import shared.native_.NativeTool;

@RunWith(RobolectricTestRunner.class)
public class ExpansionTest
{
	private final Application _app = RuntimeEnvironment.getApplication();

	/**
	 * Reads the message of the most recent dialog, expected to be the ProgressDialog the activity
	 * shows for the download.
	 */
	private String indicatorMessage()
	{
		return shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void playInstallWithoutMainObbDownloadsAndIsRefusedItsLicence() throws Exception
	{
		// launch clears the log and returns the controller; get() gives the activity that receives
		// the downloader callbacks.
		NativeActivity activity = TestHost.launch("com.android.vending").get();
		assertEquals("Downloading files...", indicatorMessage());
		assertTrue(NativeTool.GetIsDownloadingExpansion());

		// Android runs the started service; its licence check is refused.
		TestHost.downloaderService.onStartCommand(shadowOf(_app).getNextStartedService(), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Download failed because you may not have purchased this app", indicatorMessage());

		// 150 done out of 600 total gives 150 / 600 = 25%.
		activity.onDownloadProgress(new DownloadProgressInfo(600, 150, 0, 0));
		assertEquals("25%", indicatorMessage());
		// Completion closes the dialog and clears the flag that NativeTool reports.
		activity.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(NativeTool.GetIsDownloadingExpansion());

		// The service's alarm restarts the download through AlarmReceiver.
		shadowOf((AlarmManager) _app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DownloaderService.class.getName(), shadowOf(_app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void noDownloadWhenSideloadedOrTheMainObbExists() throws Exception
	{
		// The sideloaded launch comes first, then a Play launch once the obb exists; neither may
		// start the service.
		TestHost.launch(null);
		TestHost.mainObb().getParentFile().mkdirs();
		TestHost.mainObb().createNewFile();
		TestHost.launch("com.android.vending");
		assertNull(shadowOf(_app).getNextStartedService());
		assertFalse(NativeTool.GetIsDownloadingExpansion());
	}

	@Test
	public void providerServesEntriesOfTheMainObb() throws Exception
	{
		TestHost.mainObb().getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(TestHost.mainObb()))) {
			zip.putNextEntry(new ZipEntry("assets/intro.mp4"));
			zip.write(new byte[] { 7, 8, 9 });
		}
		TestHost.launch(null);
		// Entries are addressed by their zip path, appended to the provider's authority URI.
		Uri base = Uri.parse("content://" + ZipFileContentProvider.GetAuthorityString());
		try (InputStream in = _app.getContentResolver().openInputStream(Uri.withAppendedPath(base, "assets/intro.mp4"))) {
			assertArrayEquals(new byte[] { 7, 8, 9 }, in.readAllBytes());
		}
		try {
			// An entry absent from the obb must fail with FileNotFoundException rather than return
			// a stream.
			_app.getContentResolver().openInputStream(Uri.withAppendedPath(base, "assets/missing.mp4"));
			throw new AssertionError("missing entry opened");
		} catch (FileNotFoundException expected) {
		}
	}
}
