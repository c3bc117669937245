package com.welvelia.android.homescope.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import com.welvelia.android.homescope.model.Ambiance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ambiances db access methods.
 */
public class AmbianceDao {
	private static final Logger log = LoggerFactory.getLogger(AmbianceDao.class);

	private final DatabaseHelper dbHelper;
	
	public AmbianceDao(DatabaseHelper dbHelper) {
		this.dbHelper = dbHelper;
	}

	/**
	 * Column positions must match "id, label, color, brightness", the order both getters select.
	 * color and brightness are narrowed from long to int.
	 */
	private static Ambiance readAmbiance(Cursor cursor) {
		Ambiance ambiance = new Ambiance();
		ambiance.setAmbianceId(cursor.getLong(0));
		ambiance.setLabel(cursor.getString(1));
		ambiance.setColor((int)cursor.getLong(2));
		ambiance.setBrightness((int)cursor.getLong(3));
		return ambiance;
	}
	
	/**
	 * id is bound last so the same binding fills INSERT's last column and UPDATE's WHERE id=?.
	 */
	private static void bindAmbiance(SQLiteStatement stmt, Ambiance ambiance) {
		stmt.bindLong(4, ambiance.getAmbianceId());
		DatabaseHelper.bindNullableString(stmt, 1, ambiance.getLabel());
		stmt.bindLong(2, ambiance.getColor());
		stmt.bindLong(3, ambiance.getBrightness());
	}

	/**
	 * Insert an ambiance into the db.
	 * @param ambiance data
	 * @return success or not.
	 */
	private boolean insertAmbiance(Ambiance ambiance) {
		
		SQLiteStatement stmt = null;
		
		final String preparedStmt = "INSERT INTO Ambiance (label, color, brightness, id) VALUES (?, ?, ?, ?)";

		try {
			stmt = this.dbHelper.getWritableDatabase().compileStatement(preparedStmt);
			
			bindAmbiance(stmt, ambiance);
			
			stmt.executeInsert();
		} catch (SQLException e) {
			return false;
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}

		return true;
	}
	
	/**
	 * @param id ambiance identifier
	 * @return true if a matching entity is found.
	 */
	private boolean hasAmbiance(long id) {
		
		final String sql = "SELECT 1 FROM Ambiance WHERE id=?";
		final String[] args = { String.valueOf(id) };
		
		Cursor cur = null;
		
		try {
			cur = this.dbHelper.getReadableDatabase().rawQuery(sql, args);
			// A query error reads as absent, which makes saveAmbiance attempt an insert.
			return (cur.getCount() > 0);
		} catch (SQLException e) {
			return false;
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
	}
	
	/**
	 * Update an existing ambiance in the db.
	 * @param ambiance data
	 * @return success or not.
	 */
	private boolean updateAmbiance(Ambiance ambiance) {

        SQLiteStatement stmt = null;
		
		final String preparedStmt = "UPDATE Ambiance SET label=?, color=?, brightness=? WHERE id=?";

        try {
			stmt = this.dbHelper.getWritableDatabase().compileStatement(preparedStmt);
			
			bindAmbiance(stmt, ambiance);
			
			stmt.execute();
		} catch (SQLException e) {
			return false;
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}

		return true;
	}
	
	/**
	 * Retrieve ambiance details by id.
	 * @return Ambiance instance.
	 */
	public Ambiance getAmbiance(long id) {
		
		Ambiance ambiance = null;
		final String sql = "SELECT id, label, color, brightness FROM Ambiance WHERE id=?";
		final String[] args = { String.valueOf(id) };
		Cursor cur = null;
		
		try {
			cur = this.dbHelper.getReadableDatabase().rawQuery(sql, args);
			// A null cursor becomes a SQLException so it follows the error path and null is
			// returned.
			if (cur == null) {
				throw new SQLException("null cursor");
			}

			// No matching row returns null, and the finally block still closes the cursor.
			if (cur.getCount() < 1) {
				return null;
			}

			cur.moveToPosition(0);
			
			ambiance = readAmbiance(cur);			
		} catch (SQLException e) {
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		
		return ambiance;
	}
	
	/**
	 * Retrieve all ambiance details.
	 * @return a list of Ambiance instances.
	 */
	public List<Ambiance> getAmbiances() {
		
		final List<Ambiance> ambiances = new ArrayList<Ambiance>();
				
		// NOCASE folds ASCII letters only.
		final String sql = "SELECT id, label, color, brightness FROM Ambiance ORDER BY label COLLATE NOCASE";

		Cursor cur = null;
		
		try {
			cur = this.dbHelper.getReadableDatabase().rawQuery(sql, null);
			// Errors leave an empty or partial list, never null.
			if (cur == null) {
				throw new SQLException("null cursor");
			}

			final int size = cur.getCount();
			for (int i = 0; i < size; i++) {
				cur.moveToPosition(i);

				final Ambiance ambiance = readAmbiance(cur);
				ambiances.add(ambiance);
			}
		} catch (SQLException e) {
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		
		return ambiances;
	}

	/**
	 * Insert or update a ambiance into the db.
	 * @param ambiance data
	 * @return success or not.
	 */
	public boolean saveAmbiance(Ambiance ambiance) {
		
		boolean success = false;
		
		if (ambiance != null) {
			// On vérifie qu'on a bien un identifiant ambiance
			final long id = ambiance.getAmbianceId();
			// Unlike alerts, id 0 is accepted here. Only negative ids are refused.
			if (id >= 0L) {
				
				// On vérifie si l'ambiance en question existe déjà en BD
				success = hasAmbiance(id) ? 
    					// on met à jour les données
    					updateAmbiance(ambiance) :
							// sinon, on insert
							insertAmbiance(ambiance);
			}
		}
			
		return success;
	}
	
	public boolean deleteAllAmbiances() {
		
		SQLiteStatement stmt = null;

		final String preparedStmt = "DELETE FROM Ambiance";

		try {
			stmt = this.dbHelper.getWritableDatabase().compileStatement(preparedStmt);
			
			stmt.execute();			
		} catch (SQLException e) {
			return false;
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}

		return true;
	}
	
	/**
	 * Returns true even when no row matched the id.
	 */
	public boolean deleteAmbiance(long id) {
		
		SQLiteStatement stmt = null;

		final String preparedStmt = "DELETE FROM Ambiance WHERE id=?";

		try {
			stmt = this.dbHelper.getWritableDatabase().compileStatement(preparedStmt);
			stmt.bindLong(1, id);

			stmt.execute();
		} catch (SQLException e) {
			return false;
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}

		return true;
	}
}
