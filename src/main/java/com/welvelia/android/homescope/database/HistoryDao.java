package com.welvelia.android.homescope.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvelia.android.homescope.model.Home;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database's history access entry point
 */
public final class HistoryDao {

	private static final Logger log = LoggerFactory.getLogger(HistoryDao.class);

	/**
	 * Database from the app
	 */
	private final DatabaseHelper database;

	/**
	 * Constructor, binds on database helper
	 * 
	 * @param database
	 *            database helper
	 */
	public HistoryDao(DatabaseHelper database) {
		this.database = database;
	}

	/**
	 * Bind JSON values to statement parameters
	 * 
	 * @param statement
	 *            statement to bind on
	 * @param timestamp
	 *            history timestamp primary key
	 * @param data
	 *            history content
	 * @throws SQLException
	 */
	private static void bindJsonValues(SQLiteStatement statement, long timestamp, JSONObject data) throws SQLException {
		// Positions follow column order: description=1, image_url=2, date=3, timestamp=4. The
		// timestamp comes last so it also fills the UPDATE's WHERE clause. Missing keys are stored
		// as "".
		statement.bindLong(4, timestamp);
		DatabaseHelper.bindNullableString(statement, 1, data.optString("hdesc"));
		DatabaseHelper.bindNullableString(statement, 2, data.optString("hpic"));
		DatabaseHelper.bindNullableString(statement, 3, data.optString("hdate"));
	}

	/**
	 * Update a record
	 * 
	 * @param timestamp
	 *            history timestamp primary key
	 * @param data
	 *            history content
	 * @return true on success
	 */
	private boolean update(long timestamp, JSONObject data) {
		// Returns true even when no row has this timestamp. save checks existence first.
		SQLiteStatement statement = null;

		boolean success;
		try {
			final SQLiteDatabase database = this.database.getWritableDatabase();
			statement = database.compileStatement("UPDATE History SET description=?, image_url=?, date=? WHERE timestamp=?");
			bindJsonValues(statement, timestamp, data);
			statement.execute();
			success = true;
		} catch (SQLException e) {
			success = false;
		} finally {

			if (statement != null) {
				statement.close();
			}
		}
		return success;
	}

	/**
	 * Delete all in DB
	 * 
	 * @return true on success
	 */
	public boolean deleteAll() {
		SQLiteStatement statement = null;

		boolean success;
		try {
			final SQLiteDatabase database = this.database.getWritableDatabase();
			statement = database.compileStatement("DELETE FROM History");
			statement.execute();
			success = true;
		} catch (SQLException e) {
			success = false;
		} finally {

			if (statement != null) {
				statement.close();
			}
		}
		return success;
	}

	/**
	 * Determines if a record exists in DB
	 * 
	 * @param timestamp
	 *            timestamp id to fetch
	 * @return true if exists
	 */
	public boolean exists(long timestamp) {
		// Only the row count matters. The timestamp is passed as a text argument.
		final String[] params = { "" + timestamp };
		boolean ret = false;
		Cursor cursor = null;
		try {

			cursor = database.getReadableDatabase().rawQuery("SELECT 1 FROM History WHERE timestamp=?",
					params);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					ret = true;
				}
				cursor.close();
			}
		} catch (SQLException e) {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ret;
	}

	/**
	 * Insert new record
	 * 
	 * @param timestamp
	 *            time stamp id
	 * @param data
	 *            history data
	 * @return true on success
	 */
	public boolean insert(long timestamp, JSONObject data) {
		// The timestamp is the row key, and this method does no existence check before inserting.
		// Any SQLException returns false.
		SQLiteStatement statement = null;

		boolean success;

		try {
			final SQLiteDatabase database = this.database.getWritableDatabase();
			statement = database.compileStatement(
					"INSERT INTO History (description, image_url, date, timestamp) VALUES (?, ?, ?, ?)");
			bindJsonValues(statement, timestamp, data);
			statement.executeInsert();
			success = true;
		} catch (SQLException e) {
			success = false;
		} finally {

			if (statement != null) {
				statement.close();
			}
		}
		return success;
	}

	/**
	 * Save history to database
	 * 
	 * @param data
	 *            data to save
	 * @return true on success
	 */
	public boolean save(JSONObject data) {
		// The key comes from "htime". A missing or zero value means nothing is written and false
		// is returned. The existence check and the write are separate statements with no
		// transaction between them.
		boolean success = false;
		if (data != null) {
			final long timestamp = data.optLong("htime");
			if (timestamp != 0) {
				if (exists(timestamp)) {
					success = update(timestamp, data);
				} else {
					success = insert(timestamp, data);
				}
			}
		}
		return success;
	}

	/**
	 * Newest first, by timestamp. The timestamp is put under "hid" as a string. Rows for which
	 * Home.fromJson returns null are skipped, and on an error the items read so far are returned.
	 */
	public List<Home> getAll() {
		Cursor cursor = null;
		final List<Home> ret = new ArrayList<Home>();
		try {
			final SQLiteDatabase database = this.database.getReadableDatabase();
			cursor = database.rawQuery(
					"SELECT timestamp, description, image_url, date FROM History order by timestamp desc", null);

			if (cursor != null) {
				final int count = cursor.getCount();
				for (int i = 0; i < count; i++) {
					cursor.moveToPosition(i);
					final JSONObject json = new JSONObject();
					json.put("hid", cursor.getString(0));
					json.put("hdesc", cursor.getString(1));
					json.put("hpic", cursor.getString(2));
					json.put("hdate", cursor.getString(3));
					final Home alert = Home.fromJson(json);
					if (alert != null) {
						ret.add(alert);
					}
				}
				cursor.close();
			}
		} catch (SQLException e) {
			if (cursor != null) {
				cursor.close();
			}
		} catch (JSONException e) {
			cursor.close();
		}
		return ret;
	}

	/**
	 * LIMIT 1 after sorting by descending timestamp gives the most recent entry. Returns null on
	 * an empty table or when reading fails. The timestamp is put under "hid" as a long here.
	 */
	public Home getLatest() {
		Cursor cursor = null;
		Home ret = null;
		try {
			cursor = database.getReadableDatabase()
					.rawQuery("SELECT timestamp, description, image_url, date FROM History ORDER BY timestamp desc limit 1",
							null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					final JSONObject json = new JSONObject();
					json.put("hid", cursor.getLong(0));
					json.put("hdesc", cursor.getString(1));
					json.put("hpic", cursor.getString(2));
					json.put("hdate", cursor.getString(3));
					ret = Home.fromJson(json);
				}
				cursor.close();
			}
		} catch (SQLException e) {
			if (cursor != null) {
				cursor.close();
			}
		} catch (JSONException e) {
			cursor.close();
		}
		return ret;
	}
}
