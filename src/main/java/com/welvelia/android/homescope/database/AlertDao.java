/*
 * Stores alerts, which arrive as JSON objects keyed by "aid", in the Alert table, and turns rows
 * back into Announcement objects. saveAlert calls hasAlert to decide between updateAlert and
 * insertAlert, and both share bindAlert. The read methods rebuild JSON with the same keys and pass
 * it to an Announcement parse method; getAlert also attaches rows loaded by VideoDao and
 * RecipientDao for the same id. Each SQLException, and each JSONException on reads, is caught and
 * never rethrown, so callers see false, null or an empty or partial list instead.
 */
package com.welvelia.android.homescope.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.welvelia.android.homescope.model.Announcement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Alerts db access methods.
 */
public final class AlertDao {

	private static final Logger log = LoggerFactory.getLogger(AlertDao.class);

	private final DatabaseHelper dbHelper;
	
	public AlertDao(DatabaseHelper dbHelper) {
		this.dbHelper = dbHelper;
	}

	/**
	 * The parameter indexes fit both statements: in the INSERT column list and in the UPDATE SET
	 * list the order is description, date, image_url, isnew, timestamp, and id comes sixth in
	 * both. Missing "anew" or "atime" keys bind 0, because optInt returns 0 when a key is absent.
	 */
	private static void bindAlert(SQLiteStatement stmt, long id, JSONObject json) throws SQLException {
		stmt.bindLong(6, id);
		stmt.bindLong(4, json.optInt("anew"));
		stmt.bindLong(5, json.optInt("atime"));
		DatabaseHelper.bindNullableString(stmt, 2, json.optString("adate"));
		DatabaseHelper.bindNullableString(stmt, 1, json.optString("adesc"));
		DatabaseHelper.bindNullableString(stmt, 3, json.optString("apic"));
	}
	
	/**
	 * Insert an alert into the db.
	 * @param id alert identifier
	 * @param json alert-data
	 * @return success or not.
	 */
	private boolean insertAlert(long id, JSONObject json) {
		
		SQLiteStatement stmt = null;
		
		final String preparedStmt = "INSERT INTO Alert (description, date, image_url, isnew, timestamp, id) VALUES (?, ?, ?, ?, ?, ?)";

		boolean success = false;

		try {
			// Statement compilation sits inside the try, so a failure there also yields false,
			// with stmt still null.
			stmt = this.dbHelper.getWritableDatabase().compileStatement(preparedStmt);
			
			bindAlert(stmt, id, json);
			
			// On success the statement is closed here; on failure the catch block closes it, so
			// both paths release it.
			stmt.executeInsert();
			stmt.close();

			success = true;
		}
		catch (SQLException e) {
			if (stmt != null) {
				stmt.close();
			}
		}

		return success;
	}
	
	/**
	 * Update an existing alert in the db.
	 * @param id alert identifier
	 * @param json alert-data
	 * @return success or not.
	 */
	private boolean updateAlert(long id, JSONObject json) {
		
		SQLiteStatement stmt = null;
		
		final String preparedStmt = "UPDATE Alert SET description=?, date=?, image_url=?, isnew=?, timestamp=? WHERE id=?";

		boolean success = false;

		try {
			stmt = this.dbHelper.getWritableDatabase().compileStatement(preparedStmt);
			
			bindAlert(stmt, id, json);
			
			// The affected-row count is not checked, so an id with no row still returns true.
			stmt.execute();
			stmt.close();

			success = true;
		}
		catch (SQLException e) {
			if (stmt != null) {
				stmt.close();
			}
		}

		return success;
	}
	
	/**
	 * Removes every alert row; returns false only when compiling or running the statement throws
	 * SQLException.
	 */
	public boolean deleteAllAlerts() {
		
		SQLiteStatement stmt = null;
		
		final String preparedStmt = "DELETE FROM Alert";

		boolean success = false;

		try {
			stmt = this.dbHelper.getWritableDatabase().compileStatement(preparedStmt);
			
			stmt.execute();
			stmt.close();

			success = true;
		}
		catch (SQLException e) {
			if (stmt != null) {
				stmt.close();
			}
		}

		return success;
	}
		
	/**
	 * @param alertId alert identifier
	 * @return true if a matching entity is found.
	 */
	public boolean hasAlert(long alertId) {
		
		boolean found = false;
		
		final String sql = "SELECT 1 FROM Alert WHERE id=?";
		// The id goes in as a string because rawQuery only takes string arguments.
		final String[] args = { "" + alertId };
		
		Cursor cur = null;
		
		try {
			cur = this.dbHelper.getReadableDatabase().rawQuery(sql, args);
			if (cur != null) {
				
				// The query selects a constant, so only whether any row came back matters.
				if (cur.getCount() > 0) {
					found = true;
				}
				
				cur.close();
			}
		}
		catch (SQLException e) {
			if (cur != null) {
				cur.close();
			}
		}
		
		return found;
	}
	
	/**
	 * Insert or update a alert into the db.
	 * @param json alert-data
	 * @return success or not.
	 */
	public boolean saveAlert(JSONObject json) {
		
		boolean success = false;
		
		if (json != null) {
			// On vérifie qu'on a bien un identifiant alerte
			final long alertId = json.optLong("aid");
			// optLong returns 0 for a missing or non-numeric "aid", so 0 means "no id". For
			// example, {"adesc":"x"} gives alertId 0, and the method returns false without
			// touching the database.
			if (alertId != 0L) {
				
				// On vérifie si l'alerte en question existe déjà en BD
				success = hasAlert(alertId) ? 
    					// on met à jour les données
						updateAlert(alertId, json) :
							// sinon, on insert
							insertAlert(alertId, json);
			}
		}
			
		return success;
	}
	
	/**
	 * Retrieve all alerts, newest first.
	 * @return a list of Announcement instances.
	 */
	public List<Announcement> getAlerts() {
		
		final List<Announcement> alerts = new ArrayList<Announcement>();
				
		// Newest alerts come first by timestamp. The columns are read below by position: 0 id, 1
		// description, 2 date, 3 image_url, 4 isNew.
		final String sql = "SELECT id, description, date, image_url, isNew FROM Alert order by timestamp desc";
		
		Cursor cur = null;
		
		try {
			cur = this.dbHelper.getReadableDatabase().rawQuery(sql, null);
			if (cur != null) {

				final int size = cur.getCount();
				for (int i = 0; i < size; i++) {
					
					cur.moveToPosition(i);

					final JSONObject json = new JSONObject();
					// The keys match those bindAlert reads, so a stored alert comes back in the
					// same JSON shape it was saved from.
					json.put("aid", cur.getLong(0));
					json.put("adesc", cur.getString(1));
					json.put("adate", cur.getString(2));
					json.put("apic", cur.getString(3));
					
					// On injecte le status dans le json original pour en garder la trace
					json.put("anew", cur.getInt(4));

					// Rows that parseFull turns into null are skipped. A JSONException from put
					// leaves the loop, and the alerts built so far are returned.
					final Announcement alert = Announcement.parseFull(json);
					if (alert != null) {
						alerts.add(alert);
					}
				}
				
				cur.close();
			}
		}
		catch (SQLException e) {
			if (cur != null) {
				cur.close();
			}
		} catch (JSONException ex) {
			if (cur != null) {
				cur.close();
			}
		}
		
		return alerts;
	}
	
	public boolean deleteAlert(long id) {
		
		final String preparedStmt = "DELETE FROM Alert WHERE id=?";

		// success starts true and only SQLException clears it, so deleting an id that has no row
		// still returns true.
		boolean success = true;

		SQLiteStatement stmt = null;
		try {
			stmt = this.dbHelper.getWritableDatabase().compileStatement(preparedStmt);
			stmt.bindLong(1, id);			
			stmt.execute();
			stmt.close();
		}
		catch (SQLException e) {
			if (stmt != null) {
				stmt.close();
			}
			success = false;
		}

		return success;
	}

	public Announcement getLatestAlert() {

		Announcement alert = null;

		// Only id, description and date are fetched, and parseBasic receives no "apic" or "anew"
		// key.
		final String sql = "SELECT id, description, date FROM Alert ORDER BY timestamp desc limit 1";

		Cursor cur = null;

		try {
			cur = this.dbHelper.getReadableDatabase().rawQuery(sql, null);
			if (cur != null) {

				final int size = cur.getCount();
				// An empty table leaves alert null, so the caller gets null.
				if (size > 0) {

					cur.moveToFirst();

					final JSONObject json = new JSONObject();
					json.put("aid", cur.getLong(0));
					json.put("adesc", cur.getString(1));
					json.put("adate", cur.getString(2));

					alert = Announcement.parseBasic(json);
				}

				cur.close();
			}
		}
		catch (SQLException e) {
			if (cur != null) {
				cur.close();
			}
		} catch (JSONException ex) {
			if (cur != null) {
				cur.close();
			}
		}

		return alert;
	}

	public boolean markAsRead(long aid) {

		boolean updated = false;

		// Sets isnew to 0 for one alert. The return value is true when executeUpdateDelete reports
		// at least one matched row, which includes a row that was already read.
		final String sql = "UPDATE Alert SET isnew=0 WHERE id=?";

		final String[] args = { "" + aid };

		Cursor cur = null;

		try {
			final SQLiteStatement stmt = this.dbHelper.getWritableDatabase().compileStatement(sql);
			// The inner finally closes the statement whether or not execution throws; the outer
			// catch then turns an SQLException into false.
			try {
				stmt.bindLong(1, aid);
				updated = stmt.executeUpdateDelete() > 0;
			} finally {
				stmt.close();
			}
		}
		catch (SQLException e) {
			if (cur != null) {
				cur.close();
			}
		}

		return updated;
	}

	public Announcement getAlert(long aid) {

		Announcement alert = null;

		// id is not selected because the caller already supplies it; it is put back into the JSON
		// below.
		final String sql = "SELECT description, date, image_url, isNew FROM Alert WHERE id=?";

		final String[] args = { "" + aid };

		Cursor cur = null;

		try {
			cur = this.dbHelper.getReadableDatabase().rawQuery(sql, args);
			if (cur != null) {

				final int size = cur.getCount();
				if (size > 0) {

					cur.moveToFirst();

					final JSONObject json = new JSONObject();
					json.put("aid", aid);
					json.put("adesc", cur.getString(0));
					json.put("adate", cur.getString(1));
					json.put("apic", cur.getString(2));

					// On injecte le status dans le json original pour en garder la trace
					json.put("anew", cur.getInt(3));

					// When parseAlt returns null, the related video and recipient lookups are
					// skipped and null is returned. Those lookups run while this cursor is still
					// open.
					alert = Announcement.parseAlt(json);
					if (alert != null) {
						alert.setDetails(new VideoDao(this.dbHelper).getByAlertId(aid));
						alert.setOptions(new RecipientDao(this.dbHelper).getByAlertId(aid));
					}
				}

				cur.close();
			}
		}
		catch (SQLException e) {
			if (cur != null) {
				cur.close();
			}
		} catch (JSONException ex) {
			if (cur != null) {
				cur.close();
			}
		}

		return alert;
	}
}
