/*
 * Stores scenario entries in the Scenario table and lists those with no trigger. save takes a JSON
 * object keyed sid, sname, sdet, sacti, sact, sedit and stid, calls exists, then runs an UPDATE or
 * an INSERT that share one binder. getStandalone reads back rows whose trigger_id is 0 and turns
 * each into a Scenario. Every method catches SQLException and reports it as false or as a shorter
 * list.
 */
package com.welvelia.android.homescope.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import com.welvelia.android.homescope.model.Scenario;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;

public final class ScenarioDao {

    private static final Logger logger = LoggerFactory.getLogger(ScenarioDao.class);

    private final DatabaseHelper database;

    public ScenarioDao(final DatabaseHelper database) {
        this.database = database;
    }

    /**
     * Fills seven parameters: the text columns name, detail and actions at 1 to 3, the integers
     * active, editable and trigger_id at 4 to 6, and the id at 7, which is the last VALUES slot of
     * the INSERT and the WHERE slot of the UPDATE. A missing integer key binds Integer.MIN_VALUE
     * rather than 0, so a scenario saved without stid does not get trigger_id 0 and is left out of
     * getStandalone.
     */
    private static void bindScenario(final SQLiteStatement update, final long scenarioId, final JSONObject scenario)
            throws SQLException {
        update.bindLong(7, scenarioId);
        update.bindLong(4, scenario.optInt("sact", Integer.MIN_VALUE));
        update.bindLong(5, scenario.optInt("sedit", Integer.MIN_VALUE));
        update.bindLong(6, scenario.optInt("stid", Integer.MIN_VALUE));

        DatabaseHelper.bindNullableString(update, 1, scenario.optString("sname"));
        DatabaseHelper.bindNullableString(update, 2, scenario.optString("sdet"));
        DatabaseHelper.bindNullableString(update, 3, scenario.optString("sacti"));
    }

    private boolean updateScenario(final long scenarioId, final JSONObject scenario) {
        SQLiteStatement update = null;
        try {
            update = this.database.getWritableDatabase().compileStatement(
                    "UPDATE Scenario SET name=?, detail=?, actions=?, active=?, editable=?, trigger_id=? WHERE id=?");
            bindScenario(update, scenarioId, scenario);

            update.execute();
            update.close();
            // Cleared after close, so the check below only closes a statement that an exception
            // left open.
            update = null;

            return true;
        } catch (final SQLException e) {
        }

        if (update != null) {
            update.close();
        }

        return false;
    }

    public boolean clear() {
        SQLiteStatement delete = null;
        try {
            delete = this.database.getWritableDatabase().compileStatement("DELETE FROM Scenario");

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

    public boolean exists(final long scenarioId) {
        boolean success = false;

        final String[] wheres = new String[] {String.valueOf(scenarioId)};
        Cursor cursor = null;

        try {
            cursor = this.database.getReadableDatabase().rawQuery("SELECT 1 FROM Scenario WHERE id=?", wheres);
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
     * Public, unlike the update path, so a caller can insert without going through the existence
     * check in save.
     */
    public boolean insertScenario(final long scenarioId, final JSONObject scenario) {
        SQLiteStatement insert = null;
        try {
            insert = this.database.getWritableDatabase().compileStatement(
                    "INSERT INTO Scenario (name, detail, actions, active, editable, trigger_id, id) VALUES (?, ?, ?, ?, ?, ?, ?)");
            bindScenario(insert, scenarioId, scenario);

            insert.executeInsert();
            insert.close();
            insert = null;

            return true;
        } catch (final SQLException e) {
        }

        if (insert != null) {
            insert.close();
        }

        return false;
    }

    public boolean save(final JSONObject scenario) {
        if (scenario != null) {
            // A missing or zero sid is rejected. For example, {"sid": 7} updates row 7 when exists
            // finds it and inserts it otherwise.
            final long scenarioId = scenario.optLong("sid", 0L);
            if (scenarioId != 0L) {
                return exists(scenarioId) ? updateScenario(scenarioId, scenario) : insertScenario(scenarioId, scenario);
            }
        }

        return false;
    }


    /**
     * Lists scenarios whose trigger_id is exactly 0, sorted by name in descending order. Only id,
     * name and detail are read, so each Scenario is built from sid, sname and sdet alone, with the
     * id put as a string. Rows that Scenario.fromJson maps to null are dropped.
     */
    public List<Scenario> getStandalone() {
        final List<Scenario> result = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = this.database.getReadableDatabase().rawQuery(
                    "SELECT id, name, detail FROM Scenario where trigger_id=0 order by name desc", null);

            if (cursor != null) {
                final int count = cursor.getCount();

                for (int i = 0; i < count; ++i) {
                    cursor.moveToPosition(i);

                    final JSONObject scenario = new JSONObject();
                    scenario.put("sid", cursor.getString(0));
                    scenario.put("sdet", cursor.getString(2));
                    scenario.put("sname", cursor.getString(1));

                    final Scenario sce = Scenario.fromJson(scenario);
                    if (sce != null) {
                        result.add(sce);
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
