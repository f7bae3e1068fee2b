/*
 * Content provider that serves read-only file descriptors for files under the app's private files
 * directory. Querying, typing, inserting, deleting and updating do nothing and return null or 0.
 */
package com.torveria.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileProvider extends ContentProvider {

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		File filesDir = getContext().getFilesDir();
		File file = new File(filesDir, uri.getPath());
		// Only files inside the app's files directory may be opened
		try {
			// Comparing canonical paths resolves .. segments and links, so a path such as
			// /../databases/x lands outside and is refused. The trailing separator stops a sibling
			// directory whose name merely begins with the same prefix from passing.
			if (!file.getCanonicalPath().startsWith(filesDir.getCanonicalPath() + File.separator)) {
				throw new FileNotFoundException(uri.getPath());
			}
		} catch (IOException e) {
			throw new FileNotFoundException(uri.getPath());
		}
		// The requested mode is ignored; files are always opened read-only.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}
	
	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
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
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
