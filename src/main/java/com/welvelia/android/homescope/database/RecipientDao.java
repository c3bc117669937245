package com.welvelia.android.homescope.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvelia.android.homescope.model.ActionItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Recipient rows belong to an alert through alert_id. One alert can have several rows.
 */
public final class RecipientDao {

	private static final Logger log = LoggerFactory.getLogger(RecipientDao.class);

	/**
	 * Database
	 */
	private final DatabaseHelper database;

	/**
	 * Constructor
	 * 
	 * @param database
	 *            DB
	 */
	public RecipientDao(DatabaseHelper database) {
		this.database = database;
	}

	/**
	 * Positions follow the INSERT column order: alert_id=1, type=2, value=3. Missing keys are
	 * stored as "".
	 */
	private static void bindJsonValues(SQLiteStatement statement, long id, JSONObject data) throws SQLException {
		statement.bindLong(1, id);
		DatabaseHelper.bindNullableString(statement, 2, data.optString("rtype"));
		DatabaseHelper.bindNullableString(statement, 3, data.optString("rval"));
	}

	/**
	 * Delete existing recipients
	 * 
	 * @return true on success
	 */
	public boolean deleteAll() {
		SQLiteStatement statement = null;

		boolean success;
		try {
			final SQLiteDatabase database = this.database.getWritableDatabase();
			statement = database.compileStatement("DELETE FROM Recipient");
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
	 * Supprime l'ensemble des destinataires correspondant a l'id alerte
	 * 
	 * @param recipientAlertId
	 *            id de l'alerte
	 * @return true en cas de succès
	 */
	public boolean deleteByAlertId(long recipientAlertId) {
		// Removes every recipient of the alert. Returns true even when the alert had none.
		SQLiteStatement statement = null;

		boolean success = true;
		try {
			final SQLiteDatabase database = this.database.getWritableDatabase();
			statement = database.compileStatement("DELETE FROM Recipient WHERE alert_id=?");
			statement.bindLong(1, recipientAlertId);
			statement.execute();

			if (statement != null) {
				statement.close();
			}
		} catch (SQLException e) {
			if (statement != null) {
				statement.close();
			}
			success = false;

		}
		return success;
	}

	/**
	 * Insert a new recipient in database
	 * 
	 * @param id
	 *            id of the alert the recipient belongs to
	 * @param data
	 *            recipient data
	 * @return true on success
	 */
	public boolean insert(long id, JSONObject data) {
		// This method does no existence check, so calling it twice with the same data issues two
		// inserts. Any SQLException returns false.
		SQLiteStatement statement = null;

		boolean success;
		try {
			final SQLiteDatabase database = this.database.getWritableDatabase();
			statement = database.compileStatement("INSERT INTO Recipient (alert_id, type, value) VALUES (?, ?, ?)");
			bindJsonValues(statement, id, data);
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
	 * Return list of recipient associated to given recipient alert id
	 * 
	 * @param recipientAlertId
	 *            id de l'alerte
	 * @return liste des destinataires associé à cet id d'alerte
	 */
	public List<ActionItem> getByAlertId(long recipientAlertId) {
		// The alert id is passed as a text argument. Rows for which ActionItem.fromJson returns
		// null are skipped. On an error, the items read so far are returned, and an unknown id
		// gives an empty list.
		final List<ActionItem> ret = new ArrayList<ActionItem>();

		final String[] params = { "" + recipientAlertId };
		Cursor cursor = null;

		try {
			final SQLiteDatabase db = this.database.getReadableDatabase();
			cursor = db.rawQuery("SELECT alert_id, type, value FROM Recipient where alert_id=?",
					params);
			if (cursor != null) {
				final int count = cursor.getCount();
				for (int i = 0; i < count; i++) {
					cursor.moveToPosition(i);
					final JSONObject temp = new JSONObject();
					temp.put("aid", cursor.getLong(0));
					temp.put("rtype", cursor.getString(1));
					temp.put("rval", cursor.getString(2));
					final ActionItem recipient = ActionItem.fromJson(temp);
					if (recipient != null) {
						ret.add(recipient);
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
