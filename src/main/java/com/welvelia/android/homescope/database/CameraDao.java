/*
 * Stores camera records in the Camera table of the SQLite database that the DatabaseHelper opens,
 * and rebuilds Camera2 objects from those rows. Writes arrive either as JSON through save, which
 * calls exists and then update or insert, or as a Camera2 through updateCamera. Both write paths
 * bind five parameters in the same order and pack ten boolean capabilities into the single integer
 * flag column. The readers getById, getByMac and getAll unpack that integer into the same JSON
 * keys and pass the JSON to Camera2.fromJson. Each method catches its own SQLException and
 * JSONException and reports them as false, null or a shorter list.
 */
package com.welvelia.android.homescope.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvelia.android.homescope.model.Camera2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Methods ask the helper for a database on each call instead of holding a connection, and close
 * their statement or cursor before they return.
 */
public final class CameraDao {

	private static final Logger log = LoggerFactory.getLogger(CameraDao.class);

	/** Gestionnaire de la DB */
	private final DatabaseHelper database;

	/**
	 * Créé un nouvel objet d'accès aux données des caméras
	 * 
	 * @param database
	 *            gestionnaire de la DB
	 */
	public CameraDao(DatabaseHelper database) {
		// The helper is kept instead of a database handle, so each call gets the current readable
		// or writable database from it.
		this.database = database;
	}

	/**
	 * Bind JSON values to statement parameters
	 * 
	 * @param statement
	 *            statement to bind on
	 * @param cameraId
	 *            remote camera ID
	 * @param data
	 *            data to persist
	 * @throws SQLException
	 */
	private static void bindJsonValues(SQLiteStatement statement, long cameraId, JSONObject data)
			throws SQLException {
		// The parameter indexes follow the column order of both the INSERT and the UPDATE
		// statements (title 1, model 2, mac 3, flag 4, id 5), which is why one binder serves both;
		// reordering either column list means changing these indexes.
		statement.bindLong(5, cameraId);
		DatabaseHelper.bindNullableString(statement, 3, data.optString("cma"));
		DatabaseHelper.bindNullableString(statement, 1, data.optString("ctit"));
		DatabaseHelper.bindNullableString(statement, 2, data.optString("cmod"));
		// Each capability is stored as one bit of the flag column
		int flags = 0;
		// Each JSON value is expected to be 0 or 1, and optInt gives 0 for a missing key; a larger
		// value would spill into neighbouring bits. Example: cap=1, cls=1 and cf=1 give 1 + 8 +
		// 512 = 521.
		flags |= (data.optInt("cap") << 0);
		flags |= (data.optInt("cda") << 1);
		flags |= (data.optInt("clm") << 2);
		flags |= (data.optInt("cls") << 3);
		flags |= (data.optInt("cps") << 4);
		flags |= (data.optInt("cpb") << 5);
		flags |= (data.optInt("cr24") << 6);
		flags |= (data.optInt("czo") << 7);
		flags |= (data.optInt("cpda") << 8);
		flags |= (data.optInt("cf") << 9);
		// These bit positions must stay the same as those in bindCamera, in the unpacking done by
		// the three readers, and in the flagId values passed to setFlag.
		statement.bindLong(4, flags);
	}

	/**
	 * Bind camera values to statement parameters
	 * 
	 * @param statement
	 *            statement to bind on
	 * @param camera
	 *            camera to persist
	 * @throws SQLException
	 */
	private static void bindCamera(SQLiteStatement statement, Camera2 camera) throws SQLException {
		// Mirrors bindJsonValues with the same parameter indexes, so it fits the UPDATE statement
		// compiled in updateCamera.
		statement.bindLong(5, camera.cameraId);
		DatabaseHelper.bindNullableString(statement, 3, camera.getMacAddress());
		DatabaseHelper.bindNullableString(statement, 1, camera.getTitle());
		DatabaseHelper.bindNullableString(statement, 2, camera.getModel());
		int flags = 0;
		// Each boolean becomes 0 or 1 before the shift, so every capability fills exactly one bit,
		// at the position its JSON key uses.
		flags |= (camera.isAccessPoint() ? 1 : 0) << 0;
		flags |= (camera.isDayAlarm() ? 1 : 0) << 1;
		flags |= (camera.isMotion() ? 1 : 0) << 2;
		flags |= (camera.isLocked() ? 1 : 0) << 3;
		flags |= (camera.isSoundDetected() ? 1 : 0) << 4;
		flags |= (camera.isDoorbell() ? 1 : 0) << 5;
		flags |= (camera.isRecording24h() ? 1 : 0) << 6;
		flags |= (camera.isZoneEnabled() ? 1 : 0) << 7;
		flags |= (camera.isPersonAlarm() ? 1 : 0) << 8;
		flags |= (camera.isFavourite() ? 1 : 0) << 9;

		statement.bindLong(4, flags);
	}

	/**
	 * Insert to database
	 * 
	 * @param cameraId
	 *            remote camera ID
	 * @param data
	 *            data to persist
	 * @return success status
	 */
	private boolean insert(long cameraId, JSONObject data) {
		SQLiteStatement statement = null;
		boolean success;
		try {
			statement = database.getWritableDatabase().compileStatement(
					"INSERT INTO Camera (title, model, mac, flag, id) VALUES (?, ?, ?, ?, ?)");
			bindJsonValues(statement, cameraId, data);
			statement.executeInsert();
			success = true;
		} catch (SQLException e) {

			// Any SQLException from compiling, binding or executing ends as false; the finally
			// block still closes the statement.
			success = false;
		} finally {

			if (statement != null) {
				statement.close();
			}
		}
		return success;
	}

	/**
	 * Update database
	 * 
	 * @param cameraId
	 *            remote camera ID
	 * @param data
	 *            data to persist
	 * @return success status
	 */
	private boolean update(long cameraId, JSONObject data) {
		SQLiteStatement statement = null;
		boolean success;
		try {
			statement = database.getWritableDatabase()
					.compileStatement("UPDATE Camera SET title=?, model=?, mac=?, flag=? WHERE id=?");
			bindJsonValues(statement, cameraId, data);
			// An UPDATE that matches no row still returns true, because only an exception sets
			// false; save reaches this method only after exists has found the id.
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
	 * Get a camera from database, fetching with cameraId
	 * 
	 * @param cameraId
	 *            remote camera ID
	 * @return camera filled with database's data, or null
	 */
	public Camera2 getById(int cameraId) {
		// The id is passed as text because rawQuery takes String arguments.
		final String[] params = { "" + cameraId };
		Camera2 ret = null;
		Cursor cursor = null;

		try {
			final SQLiteDatabase database = this.database.getReadableDatabase();
			cursor = database.rawQuery("SELECT id, title, model, mac, flag FROM Camera WHERE id=?", params);

			if (cursor != null) {
				// Only the first matching row is read.
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					final JSONObject json = new JSONObject();
					// cid is taken from the argument rather than column 0, which equals it for any
					// matching row.
					json.put("cid", cameraId);
					json.put("ctit", cursor.getString(1));
					json.put("cmod", cursor.getString(2));
					json.put("cma", cursor.getString(3));
					final int flag = cursor.getInt(4);
					// Unpacks the flag using the same bit positions as the packing. For example,
					// flag 521 gives cap, cls and cf as 1, and 0 for the other seven keys.
					json.put("cap", (flag >> 0) & 0x01);
					json.put("cda", (flag >> 1) & 0x01);
					json.put("clm", (flag >> 2) & 0x01);
					json.put("cls", (flag >> 3) & 0x01);
					json.put("cps", (flag >> 4) & 0x01);
					json.put("cpb", (flag >> 5) & 0x01);
					json.put("cr24", (flag >> 6) & 0x01);
					json.put("czo", (flag >> 7) & 0x01);
					json.put("cpda", (flag >> 8) & 0x01);
					json.put("cf", (flag >> 9) & 0x01);
					// ret stays null when no row matched or when an exception was caught before
					// this point.
					ret = Camera2.fromJson(json);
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
	 * Looks up a camera by MAC address; if several rows share a MAC, only the first returned row
	 * is used. Unlike getById, the id is read from column 0 as a string, and the finally block
	 * closes the cursor on every path.
	 */
	public Camera2 getByMac(String macAddress) {
		Cursor cursor = null;
		Camera2 ret = null;
		try {
			final String[] params = { macAddress };
			cursor = database.getReadableDatabase().rawQuery(
					"SELECT id, title, model, mac, flag FROM Camera WHERE mac=?", params);

			if ((cursor != null) && (cursor.getCount() > 0)) {
				cursor.moveToFirst();
				final JSONObject json = new JSONObject();
				json.put("cid", cursor.getString(0));
				json.put("ctit", cursor.getString(1));
				json.put("cmod", cursor.getString(2));
				json.put("cma", cursor.getString(3));
				final int flag = cursor.getInt(4);
				json.put("cap", (flag >> 0) & 0x01);
				json.put("cda", (flag >> 1) & 0x01);
				json.put("clm", (flag >> 2) & 0x01);
				json.put("cls", (flag >> 3) & 0x01);
				json.put("cps", (flag >> 4) & 0x01);
				json.put("cpb", (flag >> 5) & 0x01);
				json.put("cr24", (flag >> 6) & 0x01);
				json.put("czo", (flag >> 7) & 0x01);
				json.put("cpda", (flag >> 8) & 0x01);
				json.put("cf", (flag >> 9) & 0x01);
				ret = Camera2.fromJson(json);
			}
		} catch (SQLException e) {

		} catch (JSONException e) {

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ret;
	}

	/**
	 * Delete all cameras from database
	 * 
	 * @return Success status
	 */
	public boolean deleteAll() {
		SQLiteStatement statement = null;
		boolean success;
		try {
			// Removes every row in one statement and returns false only on SQLException.
			statement = database.getWritableDatabase().compileStatement("DELETE FROM Camera");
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
	 * Check if camera already exists in database
	 * 
	 * @param cameraId
	 *            remote camera Id
	 * @return True if exists
	 */
	public boolean exists(long cameraId) {
		final String[] params = { "" + cameraId };
		boolean ret = false;
		Cursor cursor = null;
		try {
			final SQLiteDatabase database = this.database.getReadableDatabase();
			// Selecting the constant 1 reads no columns; any row count above zero means the id is
			// present.
			cursor = database.rawQuery("SELECT 1 FROM Camera WHERE id=?",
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
	 * Sets a flag for a specific {@link Camera flag}
	 * 
	 * @param cameraId
	 *            Camera ID
	 * @param flagId
	 *            bit position of the flag
	 * @param value
	 *            value to assign
	 * @return success status
	 */
	public boolean setFlag(long cameraId, int flagId, boolean value) {
		SQLiteStatement statement = null;
		boolean success = true;
		try {
			statement = database.getWritableDatabase()
					.compileStatement("UPDATE Camera SET flag=((flag&?)|?) WHERE id=?");
			// The bit at flagId is cleared by ANDing with ~mask, then set to the new value by
			// ORing. Example: flagId 3, value true, stored flag 5 gives mask 8 and ~mask -9, so 5
			// & -9 = 5 and then 5 | 8 = 13. With value false, 13 & -9 = 5 and 5 | 0 = 5.
			final int mask = (1 << flagId);
			statement.bindLong(1, ~mask);
			statement.bindLong(2, (value ? 1 : 0) << flagId);
			statement.bindLong(3, cameraId);
			statement.execute();
			// On success the statement is closed here and on SQLException the catch closes it,
			// which is why there is no finally block.
			statement.close();
		} catch (SQLException e) {
			success = false;

			if (statement != null) {
				statement.close();
			}
		}
		return success;
	}

	/**
	 * Update database
	 * 
	 * @param camera
	 *            {@link Camera} to persist
	 * @return success status
	 */
	public boolean updateCamera(Camera2 camera) {
		SQLiteStatement statement = null;
		boolean success;
		try {
			statement = database.getWritableDatabase()
					.compileStatement("UPDATE Camera SET title=?, model=?, mac=?, flag=? WHERE id=?");
			// This only changes an existing row and never creates one; a camera whose id has no
			// row stays absent while the method still returns true.
			bindCamera(statement, camera);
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
	 * Save the provided {@link Camera} data to database
	 * 
	 * @param data
	 *            data to persist
	 * @return success status
	 */
	public boolean save(JSONObject data) {
		boolean success = false;
		if (data != null) {
			// optLong yields 0 when cid is absent or not numeric; 0 counts as having no id, so
			// nothing is written and false is returned.
			final long cameraId = data.optLong("cid");
			if (cameraId != 0) {
				// The check and the write that follows run as separate statements with no
				// transaction here, so the choice between update and insert reflects the table at
				// the moment of the check.
				if (exists(cameraId)) {
					success = update(cameraId, data);
				} else {
					success = insert(cameraId, data);
				}
			}
		}
		return success;
	}

	public List<Camera2> getAll() {
		Cursor cursor = null;
		final List<Camera2> ret = new ArrayList<Camera2>();
		try {
			final SQLiteDatabase database = this.database.getReadableDatabase();
			cursor = database
					.rawQuery("SELECT id, title, model, mac, flag FROM Camera", null);

			if (cursor != null) {
				// Rows are read in position order, and rows for which Camera2.fromJson returns
				// null are skipped; after an exception, the cameras gathered so far are returned.
				final int count = cursor.getCount();
				for (int i = 0; i < count; i++) {
					cursor.moveToPosition(i);
					final JSONObject json = new JSONObject();
					// cid is put as a long here, as an int in getById and as a string in getByMac.
					json.put("cid", cursor.getLong(0));
					json.put("ctit", cursor.getString(1));
					json.put("cmod", cursor.getString(2));
					json.put("cma", cursor.getString(3));
					final int flag = cursor.getInt(4);
					json.put("cap", (flag >> 0) & 0x01);
					json.put("cda", (flag >> 1) & 0x01);
					json.put("clm", (flag >> 2) & 0x01);
					json.put("cls", (flag >> 3) & 0x01);
					json.put("cps", (flag >> 4) & 0x01);
					json.put("cpb", (flag >> 5) & 0x01);
					json.put("cr24", (flag >> 6) & 0x01);
					json.put("czo", (flag >> 7) & 0x01);
					json.put("cpda", (flag >> 8) & 0x01);
					json.put("cf", (flag >> 9) & 0x01);
					final Camera2 camera = Camera2.fromJson(json);
					if (camera != null) {
						ret.add(camera);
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

}
