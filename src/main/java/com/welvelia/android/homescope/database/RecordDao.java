/*
 * Stores recording entries in the Record table of the shared DatabaseHelper and reads them back as
 * Recording objects. save upserts a JSON object keyed rid, rname, rdate, rdur, rnew, rtime, rpic
 * and rvid: it calls exists, then runs either an INSERT or an UPDATE, and both use one binder. The
 * read methods return rows newest first by timestamp. Each row is rebuilt as a JSON object with
 * the same keys and passed to a Recording factory. Each write compiles, runs and closes its own
 * statement, and reports an SQLException as false instead of throwing it.
 */
package com.welvelia.android.homescope.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import com.welvelia.android.homescope.model.Recording;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;

public final class RecordDao {

    private static final Logger logger = LoggerFactory.getLogger(RecordDao.class);

    private final DatabaseHelper database;

    public RecordDao(final DatabaseHelper database) {
        this.database = database;
    }

    /**
     * Binds all eight parameters in an order that fits both SQL strings. The columns name through
     * stream_url take indexes 1 to 7, and the id takes index 8, which is the last VALUES slot in
     * the INSERT and the WHERE slot in the UPDATE. A missing numeric key binds 0, and string keys
     * are read with optString.
     */
    private static void bindRecord(final SQLiteStatement update, final long recordId, final JSONObject record)
            throws SQLException {
        update.bindLong(8, recordId);
        update.bindLong(4, record.optLong("rnew", 0));
        update.bindLong(3, record.optLong("rdur", 0));
        update.bindLong(5, record.optLong("rtime", 0));
        DatabaseHelper.bindNullableString(update, 1, record.optString("rname"));
        DatabaseHelper.bindNullableString(update, 2, record.optString("rdate"));
        DatabaseHelper.bindNullableString(update, 6, record.optString("rpic"));
        DatabaseHelper.bindNullableString(update, 7, record.optString("rvid"));
    }

    private boolean insertRecord(final long recordId, final JSONObject record) {
        SQLiteStatement insert = null;
        try {
            insert = this.database.getWritableDatabase().compileStatement(
                    "INSERT INTO Record (name, date, duration, isnew, timestamp, image_url, stream_url, id) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
            bindRecord(insert, recordId, record);

            insert.executeInsert();
            insert.close();
            // The reference is cleared after closing, so the check after the catch only closes a
            // statement that an exception left open.
            insert = null;

            return true;
        } catch (final SQLException e) {
        }

        // Reached only when compiling, binding or inserting threw SQLException; a failed compile
        // leaves insert null, so there is nothing to close.
        if (insert != null) {
            insert.close();
        }

        return false;
    }

    /**
     * Rewrites every column of the row with this id. Keys missing from the JSON replace stored
     * values instead of keeping them.
     */
    private boolean updateRecord(final long recordId, final JSONObject record) {
        SQLiteStatement update = null;
        try {
            update = this.database.getWritableDatabase().compileStatement(
                    "UPDATE Record SET name=?, date=?, duration=?, isnew=?, timestamp=?, image_url=?, stream_url=? WHERE id=?");
            bindRecord(update, recordId, record);

            update.execute();
            update.close();
            update = null;

            return true;
        } catch (final SQLException e) {
        }

        if (update != null) {
            update.close();
        }

        return false;
    }

    /**
     * Removes every row of Record and returns false only if the delete throws SQLException.
     */
    public boolean clear() {
        SQLiteStatement delete = null;
        try {
            delete = this.database.getWritableDatabase().compileStatement("DELETE FROM Record");

            delete.execute();
            delete.close();
            delete = null;

            return true;
        } catch (final SQLException e) {
        }

        if (delete != null) {
            delete.close();
        }

        return false;
    }

    /**
     * Runs a one-column probe for the id, and any returned row means the record exists. A query
     * failure also yields false, so save would then attempt an insert.
     */
    public boolean exists(final long recordId) {
        boolean success = false;

        final String[] wheres = new String[] {String.valueOf(recordId)};
        Cursor cursor = null;

        try {
            cursor = this.database.getReadableDatabase().rawQuery("SELECT 1 FROM Record WHERE id=?", wheres);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    success = true;
                }

                cursor.close();
            }
        } catch (final SQLException e) {
            if (cursor != null) {
                cursor.close();
            }
        }

        return success;
    }

    public boolean save(final JSONObject record) {
        if (record != null) {
            // A missing rid and an explicit 0 both read as 0 and are rejected, so every stored row
            // has a non-zero id. For example, {"rid": 42} updates row 42 if exists finds it and
            // inserts it otherwise.
            final long recordId = record.optLong("rid", 0L);
            if (recordId != 0L) {
                return exists(recordId) ? updateRecord(recordId, record) : insertRecord(recordId, record);
            }
        }

        return false;
    }

    /**
     * Returns the record with the largest timestamp, or null when the table is empty or the read
     * fails. Only id, name, date and stream URL are selected, so the JSON passed to
     * fromSummaryJson holds just rid, rname, rdate and rvid.
     */
    public Recording getLatest() {
        Recording result = null;
        Cursor cursor = null;

        try {
            cursor = this.database.getReadableDatabase().rawQuery(
                    "SELECT id, name, date, stream_url FROM Record ORDER BY timestamp desc limit 1", null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    final JSONObject rec = new JSONObject();
                    rec.put("rid", cursor.getLong(0));
                    rec.put("rname", cursor.getString(1));
                    rec.put("rdate", cursor.getString(2));
                    rec.put("rvid", cursor.getString(3));
                    result = Recording.fromSummaryJson(rec);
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

        return result;
    }

    /**
     * Returns true whenever the DELETE ran, even if no row had that id; only an SQLException
     * yields false.
     */
    public boolean delete(final long recordId) {
        SQLiteStatement stmt = null;
        try {
            stmt = database.getWritableDatabase().compileStatement("DELETE FROM Record WHERE id=?");
            stmt.bindLong(1,recordId);

            stmt.execute();
            stmt.close();
            stmt = null;

            return true;
        } catch (final SQLException e) {
            if (stmt != null) {
                stmt.close();
            }
        }

        return false;
    }


    /**
     * Builds the list newest first by timestamp and skips rows that Recording.fromJson maps to
     * null. An exception partway through returns the items added before it.
     */
    public List<Recording> getAll() {
        final List<Recording> result = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = this.database.getReadableDatabase().rawQuery(
                    "SELECT id, name, date, duration, isnew, image_url, stream_url FROM Record order by timestamp desc", null);

            if (cursor != null) {
                final int count = cursor.getCount();

                for (int i = 0; i < count; ++i) {
                    cursor.moveToPosition(i);

                    final JSONObject rec = new JSONObject();
                    rec.put("rid", cursor.getLong(0));
                    // Column indexes follow the SELECT list, so index 4 is isnew and index 3 is
                    // duration. The timestamp is used only for ordering and is not copied into the
                    // JSON.
                    rec.put("rnew", cursor.getLong(4));
                    rec.put("rdur", cursor.getLong(3));
                    rec.put("rname", cursor.getString(1));
                    rec.put("rdate", cursor.getString(2));
                    rec.put("rpic", cursor.getString(5));
                    rec.put("rvid", cursor.getString(6));

                    final Recording record = Recording.fromJson(rec);
                    if (record != null) {
                        result.add(record);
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

        return result;
    }


}
