/*
 * Records in the Ws table when a web-service call last started, succeeded or failed at the HTTP
 * level, per interface id and parameter string. The mark methods join their parameter parts into
 * one slash-separated key and insert a row with all three timestamps at 0 if none exists. They
 * then set one column to the current time in milliseconds. hasResult reads the same rows to tell
 * whether a call for that key has ever finished.
 */
package com.welvelia.android.homescope.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WsStatusDao {

    private static final Logger logger = LoggerFactory.getLogger(WsStatusDao.class);

    private final DatabaseHelper database;

    public WsStatusDao(final DatabaseHelper database) {
        this.database = database;
    }

    /**
     * Puts a slash between neighbouring parts, so ("camera", "12") gives "camera/12" and a single
     * part comes back unchanged. No parts or a null array give an empty string, and a null element
     * is appended as the text null.
     */
    protected static String join(final String... elements) {
        final StringBuilder builder = new StringBuilder();

        if (elements != null) {

            boolean first = true;
            for (final String element : elements) {
                if (first) {
                    first = false;
                } else {
                    builder.append("/");
                }
                builder.append(element);
            }
        }

        return builder.toString();
    }

    // statusType: 0 = start, 1 = success, 2 = HTTP failure
    private boolean setStatus(final int interfaceId, final String parameter, final int statusType) {
        boolean done = false;

        final String statement;
        // Any statusType outside 0 to 2 leaves statement null, so no SQL runs and the method
        // returns false.
        switch (statusType) {
            case 0:
                statement = "UPDATE Ws SET last_start=? WHERE id=? AND parameter=?";
                break;

            case 1:
                statement = "UPDATE Ws SET last_success=? WHERE id=? AND parameter=?";
                break;

            case 2:
                statement = "UPDATE Ws SET last_http_failure=? WHERE id=? AND parameter=?";
                break;

            default:
                statement = null;
                break;
        }

        if (statement != null) {
            SQLiteStatement update = null;
            try {
                update = this.database.getWritableDatabase().compileStatement(statement);

                update.bindLong(2, interfaceId);
                update.bindLong(1, System.currentTimeMillis());

                DatabaseHelper.bindNullableString(update, 3, parameter);

                // The row must already exist for the timestamp to land. An UPDATE that matches no
                // row still executes without error, so done would still become true.
                update.execute();
                update.close();
                update = null;

                done = true;
            } catch (final SQLException e) {
            }

            if (update != null) {
                update.close();
            }
        }

        return done;
    }

    /**
     * Seeds all three timestamps with 0, which hasResult treats as not yet finished.
     */
    private boolean insertStatus(final int interfaceId, final String parameter) {
        boolean done = false;

        SQLiteStatement insert = null;
        try {
            insert = this.database.getWritableDatabase().compileStatement(
                    "INSERT INTO Ws (id, parameter, last_start, last_success, last_http_failure) VALUES (?, ?, 0, 0, 0)");
            insert.bindLong(1, interfaceId);

            DatabaseHelper.bindNullableString(insert, 2, parameter);

            insert.executeInsert();
            insert.close();
            insert = null;

            done = true;
        } catch (final SQLException e) {
        }

        if (insert != null) {
            insert.close();
        }

        return done;
    }

    public boolean clear() {
        SQLiteStatement clear = null;
        try {
            clear = this.database.getWritableDatabase().compileStatement("DELETE FROM Ws");

            clear.execute();
            clear.close();
            clear = null;

            return true;
        } catch (final SQLException e) {
        }

        if (clear != null) {
            clear.close();
        }

        return false;
    }

    /**
     * Matches on both the id and the exact parameter string, so "a/b" and "a" are separate keys
     * for the same interface.
     */
    public boolean exists(final int interfaceId, final String parameter) {
        boolean success = false;

        final String[] wheres = new String[] {String.valueOf(interfaceId), parameter};
        Cursor cursor = null;

        try {
            cursor = this.database.getReadableDatabase().rawQuery("SELECT 1 FROM Ws WHERE id=? AND parameter=?", wheres);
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

    /**
     * True only once markSuccess or markHttpFailure has stamped the row. A row created by
     * markStart alone still has both columns at 0 and yields false, as do a missing row and a
     * failed query.
     */
    @SuppressWarnings("unused")
    public boolean hasResult(final int interfaceId, final String... parameter) {
        boolean done = false;

        final String joinedParameter = join(parameter);

        final String[] wheres = new String[] {String.valueOf(interfaceId), joinedParameter};
        Cursor cursor = null;

        try {
            cursor = this.database.getReadableDatabase().rawQuery(
                    "SELECT 1 FROM Ws WHERE id=? AND parameter=? AND (last_success<>0 OR last_http_failure<>0)", wheres);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    done = true;
                }

                cursor.close();
            }
        } catch (final SQLException e) {
            if (cursor != null) {
                cursor.close();
            }
        }

        return done;
    }

    public boolean markStart(final int interfaceId, final String... parameter) {
        final String joinedParameter = join(parameter);

        // Insert-if-absent keeps setStatus from updating nothing. The insert result is ignored, so
        // the return value reflects the update alone.
        if (!exists(interfaceId, joinedParameter)) {
            insertStatus(interfaceId, joinedParameter);
        }

        return setStatus(interfaceId, joinedParameter, 0);
    }

    public boolean markSuccess(final int interfaceId, final String... parameter) {
        final String joinedParameter = join(parameter);

        if (!exists(interfaceId, joinedParameter)) {
            insertStatus(interfaceId, joinedParameter);
        }

        return setStatus(interfaceId, joinedParameter, 1);
    }

    public boolean markHttpFailure(final int interfaceId, final String... parameter) {
        final String joinedParameter = join(parameter);

        if (!exists(interfaceId, joinedParameter)) {
            insertStatus(interfaceId, joinedParameter);
        }

        return setStatus(interfaceId, joinedParameter, 2);
    }
}
