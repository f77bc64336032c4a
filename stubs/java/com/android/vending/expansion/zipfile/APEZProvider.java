/*
 * Stand-in for the Play APK expansion zip library's content provider
 * (com.android.vending.expansion.zipfile.APEZProvider), which is not served. It serves the entries
 * of the app's expansion zips for its version code: content://<authority>/<entry path> opens that
 * entry, from the patch file when it holds it, else from the main file.
 */
package com.android.vending.expansion.zipfile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class APEZProvider extends ContentProvider
{
	public abstract String getAuthority();

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		// The entry is copied to a temporary file in the cache folder and that file is opened, so
		// compressed entries open too; the library gives a descriptor into the zip itself instead.
		String entryName = uri.getPath().substring(1);
		try {
			for (String type : new String[] { "patch", "main" }) {
				File expansion = Helpers.getExpansionFile(getContext(), type);
				if (expansion.exists()) {
					try (ZipFile zip = new ZipFile(expansion)) {
						ZipEntry entry = zip.getEntry(entryName);
						if (entry != null) {
							return ParcelFileDescriptor.open(extract(zip, entry), ParcelFileDescriptor.MODE_READ_ONLY);
						}
					}
				}
			}
		} catch (IOException | PackageManager.NameNotFoundException e) {
			throw new FileNotFoundException(entryName + ": " + e);
		}
		throw new FileNotFoundException(entryName);
	}

	private File extract(ZipFile zip, ZipEntry entry) throws IOException
	{
		File file = File.createTempFile("apez", null, getContext().getCacheDir());
		try (InputStream in = zip.getInputStream(entry); FileOutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int length; (length = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, length);
			}
		}
		return file;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// Always null here; the library's provider answers with a cursor listing the zip entries.
		return null;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
