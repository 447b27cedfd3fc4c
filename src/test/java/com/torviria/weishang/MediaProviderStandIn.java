/*
 * A test content provider for the "media" authority. install registers it. call("scan_file")
 * records each path and answers a numbered uri, and file maps such a uri back to its path. query
 * lists whatever the test put in pictures. insert, update and delete change nothing.
 */
package com.torviria.weishang;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * The phone's media provider, as far as the photo screens need it: it lists the phone's
 * {@link #pictures} to the photo picker, and for a camera intent (an app that targets SDK < 30 has
 * the platform turn a file:// EXTRA_OUTPUT into a content uri through MediaStore.scanFile, i.e.
 * call("media", "scan_file", path) answering the uri as EXTRA_STREAM) it answers that uri. On a
 * phone the camera writes through that uri into the file; here {@link #file} tells which file
 * (opening the uri would need a ParcelFileDescriptor, whose close fails under Java 17 without
 * --add-opens java.base/java.io).
 */
public class MediaProviderStandIn extends ContentProvider {

	/** Paths of the pictures on the phone, as the media store lists them. */
	public final List<String> pictures = new ArrayList<String>();
	/**
	 * A file's index in this list is the id in the uri that call answers for it.
	 */
	private final List<File> files = new ArrayList<File>();

	/** Registers the stand-in for the "media" authority of the running test. */
	public static MediaProviderStandIn install() {
		return Robolectric.buildContentProvider(MediaProviderStandIn.class).create("media").get();
	}

	/** The file a content uri of this provider stands for. */
	public File file(Uri uri) {
		// The id is used as a list index, so a uri that call did not answer throws
		// IndexOutOfBoundsException.
		return files.get((int) ContentUris.parseId(uri));
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method)) {
			return null;
		}
		// Every scan adds an entry, even for a path already scanned, so one file can get several
		// ids.
		files.add(new File(arg));
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM,
				ContentUris.withAppendedId(Uri.parse("content://media/external/images/media"), files.size() - 1));
		return out;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The uri, selection and sort order are ignored. Each path fills the single column of the
		// projection, so the projection must name exactly one column.
		MatrixCursor cursor = new MatrixCursor(projection);
		for (String path : pictures) {
			cursor.addRow(new Object[] { path });
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// Every uri reads as a JPEG.
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
