/*
 * Checks that MailView 5 turns recipients, a subject, an HTML body and two byte-buffer attachments
 * into an ACTION_SEND_MULTIPLE intent started for a result.
 */
package shared.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.raldanex.rewind.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MailViewTest
{
	@Test
	public void showStartsASendMultipleIntentWithTheAttachments() throws Exception
	{
		UnityPlayerActivity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
		MailView mail = MailView.Create(5);
		mail.addAttachment("screenshot", "image/png", ByteBuffer.wrap(new byte[] { 1, 2, 3 }));
		mail.addAttachment("savegame", "application/octet-stream", ByteBuffer.wrap(new byte[] { 4 }));
		// The body is HTML, so the expected text has its tags stripped: "<b>Body</b>" gives
		// "Body".
		mail.show(new String[] { "a@example.com" }, "Subject", "<b>Body</b>");
		// show is expected to post its work to the main looper, so the looper must run before the
		// started intent is read.
		shadowOf(Looper.getMainLooper()).idle();

		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.getAction());
		assertArrayEquals(new String[] { "a@example.com" }, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Subject", intent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Body", intent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		List<Uri> attachments = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, attachments.size());
		// Each attachment must be written to its own file, in the order added, holding exactly the
		// buffer's bytes; the PNG's file name ends in ".png".
		assertEquals(true, attachments.get(0).getPath().endsWith(".png"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(attachments.get(0).getPath()).toPath()));
		assertArrayEquals(new byte[] { 4 }, Files.readAllBytes(new File(attachments.get(1).getPath()).toPath()));
	}
}
