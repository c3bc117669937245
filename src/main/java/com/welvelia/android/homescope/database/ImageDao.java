package com.welvelia.android.homescope.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;

import com.welvelia.android.resources.BitmapAndSqlHelper;
import com.welvelia.android.resources.InSampleSizeMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores raw image bytes keyed by url, and decodes them into bitmaps on read.
 */
public final class ImageDao {

	private static final Logger log = LoggerFactory.getLogger(ImageDao.class);

	/**
	 * Gestionnaire de la DB
	 */
	private final DatabaseHelper database;

	/**
	 * Créé un nouvel objet d'accès aux images
	 * 
	 * @param database
	 *            gestionnaire de la DB
	 */
	public ImageDao(DatabaseHelper database) {
		this.database = database;
	}

	/**
	 * Insert a new image in database
	 * 
	 * @param url
	 *            image url
	 * @param data
	 *            image data
	 * @return 0 on success, -1 on failure
	 */
	public int insert(String url, byte[] data) {
		// Returns 0 or -1 rather than a boolean. The statement is closed on both paths.
		SQLiteStatement statement = null;

		int ret;
		try {
			statement = database.getReadableDatabase().compileStatement("INSERT INTO Image (url, data) VALUES (?, ?)");
			statement.bindString(1, url);
			statement.bindBlob(2, data);
			statement.execute();
			statement.close();
			ret = 0;
		} catch (SQLException e) {
			ret = -1;
			if (statement != null) {
				statement.close();
			}
		}
		return ret;
	}

	/**
	 * Get a Bitmap from its url
	 * 
	 * @param url
	 *            url to search
	 * @return bitmap
	 */
	public Bitmap getBitmap(String url, int targetWidth, int targetHeigth, InSampleSizeMode mode) {
		// SQLite errors are not caught here and reach the caller. Only the first row for the url
		// is decoded. Returns null when the url is not stored.
		final String[] param = { url };
		Bitmap ret = null;
		final Cursor cursor = database.getReadableDatabase().rawQuery("SELECT data FROM Image where url=?", param);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToPosition(0);
				final byte[] data = cursor.getBlob(0);
				ret = BitmapAndSqlHelper.decodeSampledBitmap(data, targetWidth, targetHeigth, mode);
			}
			cursor.close();
		}
		return ret;
	}

	/**
	 * Delete all images from database
	 * 
	 * @return success status
	 */
	public boolean deleteAll() {
		SQLiteStatement statement = null;

		boolean ret;
		try {
			statement = database.getWritableDatabase().compileStatement("DELETE FROM Image");
			statement.execute();
			statement.close();
			ret = true;
		} catch (SQLException e) {
			ret = false;
			if (statement != null) {
				statement.close();
			}
		}
		return ret;
	}

	/**
	 * Check if an image exists in database
	 * 
	 * @param url
	 *            image url
	 * @return true if exists, also true for a null or empty url
	 */
	public boolean exists(String url) {
		SQLiteStatement statement = null;

		// The result starts as true so that a null or empty url skips the query.
		boolean ret = true;
		if ((url != null) && (url.length() != 0)) {
			try {
				statement = database.getReadableDatabase().compileStatement("SELECT count(url) FROM Image where url=?");
				statement.bindString(1, url);
				final int count = (int) statement.simpleQueryForLong();
				// Only a count of exactly one counts as existing. Two rows with the same url
				// report false.
				ret = count == 1;
				statement.close();
			} catch (SQLException e) {

				if (statement != null) {
					statement.close();
				}
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Update an existing image
	 * 
	 * @param url
	 *            image url
	 * @param data
	 *            image data
	 * @return 0 on success, -1 on failure
	 */
	public int update(String url, byte[] data) {
		SQLiteStatement statement = null;

		int ret;
		try {
			// Parameter 1 is the data and parameter 2 is the url, following their order in the
			// SQL. Returns 0 even when no row has this url.
			statement = database.getReadableDatabase().compileStatement("UPDATE Image set data=? WHERE url=?");
			statement.bindString(2, url);
			statement.bindBlob(1, data);
			statement.execute();
			statement.close();
			ret = 0;
		} catch (SQLException e) {
			ret = -1;
			if (statement != null) {
				statement.close();
			}
		}
		return ret;
	}
}
