/*
 * Builds and launches an Android multi-attachment send intent for composing an HTML mail. The
 * constructor creates the ACTION_SEND_MULTIPLE intent in a posted runnable. addAttachment writes
 * each attachment's bytes to a temporary file in the app's cache directory and collects its file
 * Uri. show then fills in recipients, subject, body and the collected Uris and starts the intent
 * through an ActivityWrapper. Attachments are read from the shared list when show's runnable runs,
 * so they must be added before that to be included.
 */
package shared.ui;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import shared.Debug;
import shared.activity.ActivityManager;
import shared.activity.ActivityWrapper;
import shared.activity.NativeActivity;

public class MailView
{
	private long _mailViewPointer;
	private Intent _mailIntent;
	/**
	 * Filled on the calling thread by addAttachment and read inside show's runnable.
	 */
	private ArrayList<Uri> _attachmentUriList;
	
	public MailView(long mailViewPointer)
	{
		_mailViewPointer = mailViewPointer;
		_attachmentUriList = new ArrayList<Uri>();

		ActivityManager.Instance.postRunnableOnMainThread(new Runnable()
		{
			public void run()
			{
				_mailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				_mailIntent.setType("text/html");
			}
		}, true);
	}
	
	static public MailView Create(long mailViewPointer)
	{
		return new MailView(mailViewPointer);
	}
	
	public void show(final String recipients[], final String subject, final String body)
	{
		ActivityManager.Instance.postRunnableOnMainThread(new Runnable()
		{
			private String _recipients[];
			private String _subject;
			private String _body;
			public Runnable init(String recipients[], String subject, String body)
			{
				_recipients = recipients;
				_subject = subject;
				_body = body;
				return this;
			}
			
			public void run()
			{
				_mailIntent.putExtra(Intent.EXTRA_EMAIL, _recipients);
				_mailIntent.putExtra(Intent.EXTRA_SUBJECT, _subject);
				// The body is parsed as HTML into styled text, so tags become formatting rather
				// than literal characters.
				Spanned text = Html.fromHtml(_body);
				_mailIntent.putExtra(Intent.EXTRA_TEXT, text);
				_mailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, _attachmentUriList);
				ActivityWrapper activityWrapper = new ActivityWrapper(_mailIntent)
				{
					// Nothing is done when the mail activity finishes.
					public void onActivityDone()
					{
						
					}
				};
				ActivityManager.Instance.startActivity(activityWrapper);
			}
		}.init(recipients, subject, body), true);
	}
	
	/**
	 * Only "image/png" gets ".png"; any other type returns null, for which File.createTempFile
	 * uses ".tmp".
	 */
	private String getFileExtension(String mimeType)
	{
		String extension = null;
		
		if (mimeType.equals("image/png"))
		{
			extension = ".png";
		}
		return extension;
	}
	
	public void addAttachment(String fileName, String mimeType, Object data)
	{
		Debug.Log(String.format("Adding attachment with name: %s, mime type: %s", fileName, mimeType));
		// data must be a ByteBuffer; the array is sized to the limit, so the buffer's position
		// must be 0 or get throws BufferUnderflowException.
		ByteBuffer byteBuffer = (ByteBuffer)data;
		byte byteData[] = new byte[byteBuffer.limit()];
		byteBuffer.get(byteData);
		
		NativeActivity activity = ActivityManager.Instance.getMainActivity();
		File attachmentFile = null;
		
		try
		{
			File outputDir = activity.getCacheDir();
			// The temp name is fileName plus a random part and the extension, e.g. "shot" with
			// "image/png" gives a name like shot12345.png in the cache directory.
			attachmentFile = File.createTempFile(fileName, getFileExtension(mimeType), outputDir);
		}
		catch (IOException e)
		{
			Debug.Log("Failed to create attachment file for: " + fileName + " with error: " + e.toString());
		}
		
		// If creation failed, the attachment is skipped after logging and nothing is thrown to the
		// caller.
		if (attachmentFile != null)
		{
			// Readable by all users, so the receiving mail app can open the file through its file
			// Uri.
			attachmentFile.setReadable(true, false);
			
			try
			{
				FileOutputStream fileStream = new FileOutputStream(attachmentFile);
				try {
					fileStream.write(byteData);
				}
				finally {
					// Closed even when the write throws, in which case the catch below logs and
					// the Uri is not added.
					fileStream.close();
				}
				
				Uri attachmentUri = Uri.fromFile(attachmentFile);
				_attachmentUriList.add(attachmentUri);
			}
			catch (Exception e)
			{
				Debug.Log("Failed to save attachment file for: " + fileName + " with error: " + e.toString());
			}
		}
	}
}
