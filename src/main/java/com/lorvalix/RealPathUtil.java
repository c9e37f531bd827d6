package com.lorvalix;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Path on the device of an image picked from the gallery: the path of a file Uri, else the MediaStore
 * DATA column of the picked content Uri (for a media document Uri, of the MediaStore image it names).
 * Null when the Uri has no path.
 */
public class RealPathUtil {

	public static String getRealPathFromURI_API19(Context context, Uri uri) {
		if (DocumentsContract.isDocumentUri(context, uri)
				&& "com.android.providers.media.documents".equals(uri.getAuthority())) {
			String id = DocumentsContract.getDocumentId(uri);
			String[] split = id.split(":");
			Uri image = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					Long.parseLong(split[split.length - 1]));
			return data(context, image);
		}
		return getRealPathFromURI_API11to18(context, uri);
	}

	public static String getRealPathFromURI_API11to18(Context context, Uri uri) {
		return getRealPathFromURI_BelowAPI11(context, uri);
	}

	public static String getRealPathFromURI_BelowAPI11(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		return data(context, uri);
	}

	private static String data(Context context, Uri uri) {
		String[] proj = {MediaStore.Images.Media.DATA};
		Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
		if (cursor == null) {
			return null;
		}
		String path = null;
		int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		if (column >= 0 && cursor.moveToFirst()) {
			path = cursor.getString(column);
		}
		cursor.close();
		return path;
	}
}
