/*
 * Stores sensor records that arrive as JSON objects in four SQLite tables (Sensor,
 * AutomationSensor, ComfortSensor and ComfortSubsensor), and rebuilds model objects from them.
 * saveSensor is the main write path: the sid decides between insert and update, and the optional
 * keys aumac and comsubarray send extra data to the automation and comfort tables. The readers
 * turn cursor rows back into JSON with the same short keys and pass them to the fromJson factories
 * of Device2, Device or Station, so write keys and read keys must stay in step. The only shared
 * state is the DatabaseHelper. Each call compiles and closes its own statements and cursors, and
 * reports failure as false, null or a partial list instead of throwing.
 */
package com.welvelia.android.homescope.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import com.welvelia.android.homescope.model.Ambiance;
import com.welvelia.android.homescope.model.Category;
import com.welvelia.android.homescope.model.Device;
import com.welvelia.android.homescope.model.Device2;
import com.welvelia.android.homescope.model.Station;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SensorDao {
  private static final Logger LOG = LoggerFactory.getLogger(SensorDao.class);
  /**
   * Supplies every readable and writable database handle; each statement asks it for a handle
   * again rather than keeping one.
   */
  private final DatabaseHelper dbHelper;
  
  public SensorDao(DatabaseHelper database) {
    this.dbHelper = database;
  }
  
  /**
   * Binds "INSERT INTO ComfortSubsensor (id, name, icon, value)", so positions 1 to 4 must follow
   * that column order. Icon and value can be null because the caller reads them with a null
   * fallback.
   */
  private static void bindSubsensor(SQLiteStatement statement, int sensorId,
      String subsensorName, String subsensorIcon, String subsensorValue) throws SQLException {
    statement.bindLong(1, sensorId);
    statement.bindString(2, subsensorName);
    DatabaseHelper.bindNullableString(statement, 3, subsensorIcon);
    DatabaseHelper.bindNullableString(statement, 4, subsensorValue);
  }
  
  /**
   * Binds the 24 parameters shared by the Sensor INSERT and UPDATE. Positions 1 to 23 follow the
   * column list common to both statements. Position 24 is the id, which is the last inserted
   * column and also the WHERE id=? of the update. Changing the column order of either SQL string
   * means changing these indices with it.
   */
  private static void bindSensor(SQLiteStatement statement, int sensorId, JSONObject sensorJson)
    throws SQLException {
    statement.bindLong(24, sensorId);
    // srrdid falls back to -1 when the key is missing; the other numeric keys fall back to 0
    // through optLong.
    statement.bindLong(1, sensorJson.optLong("srrdid", -1));
    // Only mac is read with a null fallback; the other string keys use optString without one,
    // which gives an empty string for a missing key.
    DatabaseHelper.bindNullableString(statement, 2, sensorJson.optString("smac", null));
    DatabaseHelper.bindNullableString(statement, 3, sensorJson.optString("stype"));
    DatabaseHelper.bindNullableString(statement, 4, sensorJson.optString("smodel"));
    DatabaseHelper.bindNullableString(statement, 5, sensorJson.optString("sver"));
    DatabaseHelper.bindNullableString(statement, 6, sensorJson.optString("sname"));
    DatabaseHelper.bindNullableString(statement, 7, sensorJson.optString("slname"));
    DatabaseHelper.bindNullableString(statement, 8, sensorJson.optString("snamegen"));
    statement.bindLong(9, sensorJson.optLong("sbatt"));
    statement.bindLong(10, sensorJson.optLong("ssign"));
    DatabaseHelper.bindNullableString(statement, 11, sensorJson.optString("smode"));
    statement.bindLong(12, sensorJson.optLong("strig"));
    DatabaseHelper.bindNullableString(statement, 13, sensorJson.optString("slasttrig"));
    DatabaseHelper.bindNullableString(statement, 14, sensorJson.optString("sstat"));
    DatabaseHelper.bindNullableString(statement, 15, sensorJson.optString("scats"));
    // Stored as 1 or 0; the readers turn it back into a boolean by comparing the column with 1.
    statement.bindLong(16, sensorJson.optBoolean("snameable", false) ? 1 : 0);
    DatabaseHelper.bindNullableString(statement, 17, sensorJson.optString("sicbrand"));
    DatabaseHelper.bindNullableString(statement, 18, sensorJson.optString("sicsys"));
    DatabaseHelper.bindNullableString(statement, 19, sensorJson.optString("sicon"));
    DatabaseHelper.bindNullableString(statement, 20, sensorJson.optString("sicoff"));
    DatabaseHelper.bindNullableString(statement, 21, sensorJson.optString("siclvl"));
    DatabaseHelper.bindNullableString(statement, 22, sensorJson.optString("sicbm"));
    DatabaseHelper.bindNullableString(statement, 23, sensorJson.optString("siconoo"));
  }
  
  /**
   * Writes the Sensor row first, then an AutomationSensor row when the JSON has aumac, then the
   * comfort rows when it has comsubarray. Returns false on an SQLException from the Sensor or
   * automation insert. The comfort step returns its own result, which is not checked here, so true
   * can come back even when no comfort rows were written.
   */
  private boolean insertSensor(int sensorId, JSONObject sensorJson) {
    SQLiteStatement statement = null;
    try {
      statement = dbHelper.getWritableDatabase().compileStatement("INSERT INTO Sensor "
          + "(rrd_id, mac, type, model, version, name, long_name, name_gender, "
          + "battery_level, signal_level, custom_mode, trigger, last_trigger_time, "
          + "status, categories, nameable, icon_brand, icon_system, icon_on, icon_off, "
          + "icon_level, icon_back_mask, icon_on_outline, id"
          + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
          + "?, ?, ?, ?)");
      bindSensor(statement, sensorId, sensorJson);
      statement.executeInsert();
      
      statement.close();
      statement = null;
      
      // optString with a null fallback gives null for a missing key, so the presence of aumac, not
      // its content, selects the automation insert.
      if (sensorJson.optString("aumac", null) != null) {
        statement = dbHelper.getWritableDatabase().compileStatement("INSERT INTO "
            + "AutomationSensor (unitname, mac, controllable, level, onoff, hub_id, brightness, "
            + "color, custom_color_id, id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        bindAutomation(statement, sensorId, sensorJson);
        statement.executeInsert();
        
        statement.close();
        statement = null;
      }
      
      // Same presence test. optString turns the array into text, so any comsubarray value, even an
      // empty array, leads to the comfort insert.
      if (sensorJson.optString("comsubarray", null) != null) {
        insertComfortSensor(sensorId, sensorJson);
      }
      
      return true;
    } catch (SQLException e) {
      // statement is set back to null after each close, so this only closes the statement that was
      // open when the exception was thrown.
      if (statement != null) {
        statement.close();
      }
      return false;
    }
  }
  
  /**
   * Binds the AutomationSensor INSERT and UPDATE. In both statements unitname, mac, controllable,
   * level, onoff, hub_id, brightness, color and custom_color_id are positions 1 to 9, and id is
   * 10. Missing numeric keys bind as 0 through optLong.
   */
  private static void bindAutomation(SQLiteStatement statement, int sensorId,
      JSONObject sensorJson) throws SQLException {
    statement.bindLong(10, sensorId);
    statement.bindLong(3, sensorJson.optLong("auc"));
    statement.bindLong(4, sensorJson.optLong("aulev"));
    statement.bindLong(5, sensorJson.optLong("auono"));
    statement.bindLong(6, sensorJson.optLong("auhid"));
    statement.bindLong(7, sensorJson.optLong("aubri"));
    statement.bindLong(8, sensorJson.optLong("aucol"));
    statement.bindLong(9, sensorJson.optLong("auidcc"));
    DatabaseHelper.bindNullableString(statement, 2, sensorJson.optString("aumac"));
    DatabaseHelper.bindNullableString(statement, 1, sensorJson.optString("aunam"));
  }
  
  /**
   * Adds the ComfortSensor marker row that getComfortSensors joins on, then the subsensor rows.
   * Returns false only if the marker insert fails, because insertComfortSubsensors handles its own
   * failures.
   */
  private boolean insertComfortSensor(int sensorId, JSONObject sensorJson) {
    SQLiteStatement statement = null;
    try {
      statement = dbHelper.getWritableDatabase().compileStatement(
          "INSERT INTO ComfortSensor (id) VALUES (?)");
      statement.bindLong(1, sensorId);
      statement.executeInsert();
      
      statement.close();
      statement = null;
      
      insertComfortSubsensors(sensorId, sensorJson);
      return true;
    } catch (SQLException e) {
      if (statement != null) {
        statement.close();
      }
      return false;
    }
  }
  
  /**
   * Rebuilds the comsubarray value for one sensor. It uses the same comsubnam, comsubico and
   * comsubval keys that insertComfortSubsensors reads, so stored subsensors go back through
   * Station.fromJson in the same shape. Returns an empty array when there are no rows or the query
   * fails. A JSONException part way through returns the objects built so far. The query has no
   * ORDER BY, so row order is whatever SQLite returns.
   */
  private JSONArray loadComfortSubsensors(int sensorId) {
    Cursor c = null;
    JSONArray arr = new JSONArray();
    
    try {
      c = dbHelper.getReadableDatabase().rawQuery("SELECT A.name, A.icon, A.value FROM "
          + "ComfortSubsensor A WHERE A.id=?", new String[] { String.valueOf(sensorId) });
      if ((c != null)) {
        int count = c.getCount();
        // Walks the cursor by absolute position, from 0 up to getCount() minus 1.
        for (int i = 0; i < count; i += 1) {
          c.moveToPosition(i);
          JSONObject sensorJson = new JSONObject();
          
          sensorJson.put("comsubnam", c.getString(0));
          sensorJson.put("comsubico", c.getString(1));
          sensorJson.put("comsubval", c.getString(2));
          
          arr.put(sensorJson);
        }
      }
    } catch (SQLException e) {
      // ignore
    } catch (JSONException e) {
      // ignore
    } finally {
      if (c != null) {
        c.close();
      }
    }
    
    return arr;
  }
  
  /**
   * Binds "UPDATE AutomationSensor SET level=?, onoff=? WHERE id=?": position 1 is level, 2 is
   * onoff and 3 is the id.
   */
  private static void bindAutomationLevel(SQLiteStatement statement, int sensorId,
      JSONObject sensorJson) throws SQLException {
    statement.bindLong(3, sensorId);
    
    // Integer.MIN_VALUE leaves the parameter unbound
    long level = sensorJson.optLong("aulev");
    // A parameter left unbound is NULL in SQLite, so Integer.MIN_VALUE writes NULL into that
    // column. A missing key does not take that path: optLong returns 0 for it, so the column is
    // set to 0.
    if (level != Integer.MIN_VALUE) {
      statement.bindLong(1, level);
    }
    
    long onOff = sensorJson.optLong("auono");
    if (onOff != Integer.MIN_VALUE) {
      statement.bindLong(2, onOff);
    }
  }
  
  /**
   * Replaces the subsensor set of an existing comfort sensor. Every ComfortSubsensor row with this
   * id is deleted, then the JSON list is inserted again, so entries left out of the JSON disappear
   * from the table. The delete statement stays open until the finally block, which covers both the
   * success and failure paths.
   */
  private boolean resetComfortSubsensors(int sensorId, JSONObject sensorJson) {
    SQLiteStatement statement = null;
    try {
      statement = dbHelper.getWritableDatabase().compileStatement(
          "DELETE FROM ComfortSubsensor WHERE id=?");
      statement.bindLong(1, sensorId);
      statement.execute();
      
      insertComfortSubsensors(sensorId, sensorJson);
      
      return true;
    } catch (SQLException e) {
      /* fall through */
    } finally {
      if (statement != null) {
        statement.close();
      }
    }
    
    return false;
  }
  
  /**
   * Inserts one ComfortSubsensor row per element of comsubarray. Each element compiles its own
   * statement inside its own try, so a bad element is skipped and the remaining ones are still
   * written. A bad element is one that is not an object, lacks comsubnam, or fails to insert.
   * Nothing happens when the key is missing or its value is not an array.
   */
  private void insertComfortSubsensors(int sensorId, JSONObject sensorJson) {
    JSONArray subsensors = sensorJson.optJSONArray("comsubarray");
    if (subsensors != null) {
      SQLiteStatement statement = null;
      for (int i = 0; i < subsensors.length(); i += 1) {
        try {
          JSONObject subsensorJson = subsensors.getJSONObject(i);
          // comsubnam is required, since getString throws when it is missing; icon and value may
          // be missing and are then bound as null.
          String name = subsensorJson.getString("comsubnam");
          String icon = subsensorJson.optString("comsubico", null);
          String value = subsensorJson.optString("comsubval", null);
          
          statement = dbHelper.getWritableDatabase().compileStatement(
              "INSERT INTO ComfortSubsensor (id, name, icon, value) VALUES (?, ?, ?, ?)");
          bindSubsensor(statement, sensorId, name, icon, value);
          statement.executeInsert();
        } catch (SQLException e) {
          /* fall through */
        } catch (JSONException e) {
          /* fall through */
        } finally {
          if (statement != null) {
            statement.close();
          }
        }
      }
    }
  }
  
  /**
   * Same field mapping as insertSensor, but for the automation and comfort tables it updates
   * or replaces rows keyed by this id, creating them when missing. Keys that are absent from the JSON leave those tables
   * untouched.
   */
  private boolean updateSensor(int sensorId, JSONObject sensorJson) {
    SQLiteStatement statement = null;
    try {
      // Same parameter layout as the INSERT in insertSensor, so bindSensor serves both statements.
      // The WHERE id=? is bound at position 24.
      statement = dbHelper.getWritableDatabase().compileStatement("UPDATE Sensor SET "
        + "rrd_id=?, mac=?, type=?, model=?, version=?, name=?, long_name=?, "
        + "name_gender=?, battery_level=?, signal_level=?, custom_mode=?, "
        + "trigger=?, last_trigger_time=?, status=?, categories=?, "
        + "nameable=?, icon_brand=?, icon_system=?, icon_on=?, icon_off=?, icon_level=?, "
        + "icon_back_mask=?, icon_on_outline=? WHERE id=?");
      
      bindSensor(statement, sensorId, sensorJson);
      statement.execute();
      
      statement.close();
      statement = null;
      
      if (sensorJson.optString("aumac", null) != null) {
        statement = dbHelper.getWritableDatabase().compileStatement("UPDATE AutomationSensor SET "
            + "unitname=?, mac=?, controllable=?, level=?, onoff=?, "
            + "hub_id=?, brightness=?, color=?, custom_color_id=? "
            + "WHERE id=?");
        bindAutomation(statement, sensorId, sensorJson);
        // Update, then insert if needed. When the UPDATE changes no row, the same bindings go to
        // an INSERT so the automation row is created. This happens, for example, when a sensor
        // first saved without aumac later reports automation fields.
        if (statement.executeUpdateDelete() == 0) {
          statement.close();
          statement = null;
          statement = dbHelper.getWritableDatabase().compileStatement("INSERT INTO "
              + "AutomationSensor (unitname, mac, controllable, level, onoff, hub_id, brightness, "
              + "color, custom_color_id, id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
          bindAutomation(statement, sensorId, sensorJson);
          statement.executeInsert();
        }
        
        statement.close();
        statement = null;
      }
      
      if (sensorJson.optString("comsubarray", null) != null) {
        // A ComfortSensor marker row means subsensor rows may already exist, so they are replaced.
        // Without the marker, the marker and the subsensors are created together.
        if (hasRowForQuery("SELECT 1 FROM ComfortSensor WHERE id=?", sensorId)) {
          resetComfortSubsensors(sensorId, sensorJson);
        } else {
          insertComfortSensor(sensorId, sensorJson);
        }
      }
      
      return true;
    } catch (SQLException e) {
      if (statement != null) {
        statement.close();
      }
      return false;
    }
  }
  
  /**
   * Changes only level and onoff of the automation row. Returns true whenever the statement runs,
   * because execute() does not report how many rows matched.
   */
  private boolean updateAutomationLevels(int sensorId, JSONObject sensorJson) {
    SQLiteStatement statement = null;
    try {
      statement = dbHelper.getWritableDatabase().compileStatement("UPDATE AutomationSensor SET "
          + "level=?, onoff=? WHERE id=?");
      bindAutomationLevel(statement, sensorId, sensorJson);
      statement.execute();
      
      statement.close();
      statement = null;
      
      return true;
    } catch (SQLException e) {
      if (statement != null) {
        statement.close();
      }
      return false;
    }
  }
  
  /**
   * Empties the three tables keyed by sensor id before the Sensor table itself. Each DELETE runs
   * on its own, so a failure part way returns false with the earlier tables already empty.
   */
  public boolean clearAll() {
    SQLiteStatement statement = null;
    try {
      statement = dbHelper.getWritableDatabase().compileStatement("DELETE FROM AutomationSensor");
      statement.execute();
      
      statement.close();
      statement = null;
      
      statement = dbHelper.getWritableDatabase().compileStatement("DELETE FROM ComfortSubsensor");
      statement.execute();
      
      statement.close();
      statement = null;
      
      statement = dbHelper.getWritableDatabase().compileStatement("DELETE FROM ComfortSensor");
      statement.execute();
      
      statement.close();
      statement = null;
      
      statement = dbHelper.getWritableDatabase().compileStatement("DELETE FROM Sensor");
      statement.execute();
      
      statement.close();
      statement = null;
      
      return true;
    } catch (SQLException e) {
      if (statement != null) {
        statement.close();
      }
      return false;
    }
  }
  
  /**
   * A failed query also gives false here, which saveSensor then treats as a reason to insert.
   */
  public boolean hasSensor(int sensorId) {
    return hasRowForQuery("SELECT 1 FROM Sensor WHERE id=?", sensorId);
  }
  
  /**
   * Copies the ambiance brightness, color and custom color id onto the automation row of
   * newDevice.deviceId. Returns true once the statement runs, whether or not a row matched.
   */
  public boolean updateAutomationColor(Device newDevice) {
    Ambiance ambiance = newDevice.getAmbiance();
    SQLiteStatement statement = null;
    try {
      statement = dbHelper.getWritableDatabase().compileStatement("UPDATE AutomationSensor "
          + "SET brightness=?, color=?, custom_color_id=? WHERE id=?");
      // Parameters are bound in reverse of the SET order: 1 is brightness, 2 is color, 3 is
      // custom_color_id and 4 is the id.
      statement.bindLong(4, newDevice.deviceId);
      statement.bindLong(3, ambiance.getAmbianceId());
      statement.bindLong(2, ambiance.getColor());
      statement.bindLong(1, ambiance.getBrightness());
      statement.execute();
      return true;
    } catch (SQLException e) {
      return false;
    } finally {
      if (statement != null) {
        statement.close();
      }
    }
  }
  
  /**
   * Writes the mode's toString() form into custom_mode. bindSensor fills that same column from
   * smode, and the readers return it as smode.
   */
  public boolean updateCustomMode(Device2 newDevice) {
    SQLiteStatement statement = null;
    try {
      statement = dbHelper.getWritableDatabase()
          .compileStatement("UPDATE Sensor SET custom_mode=? WHERE id=?");
      statement.bindLong(2, newDevice.deviceId);
      DatabaseHelper.bindNullableString(statement, 1, newDevice.getMode().toString());
      statement.execute();
      
      statement.close();
      statement = null;
      
      return true;
    } catch (SQLException e) {
      if (statement != null) {
        statement.close();
      }
      return false;
    }
  }
  
  /**
   * Runs a query with exactly one ? placeholder, bound to entityId passed as a string, and reports
   * whether it returns at least one row. The callers pass SELECT 1 queries keyed by id. An
   * SQLException gives false.
   */
  public boolean hasRowForQuery(String query, int entityId) {
    Cursor c = null;
    try {
      c = dbHelper.getReadableDatabase().rawQuery(query,
        new String[] { String.valueOf(entityId) });
      return (c.getCount() > 0);
    } catch (SQLException e) {
      // ignore
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return false;
  }
  
  /**
   * Renames every Sensor row whose mac equals sensorMac. Returns true even when no row has that
   * mac.
   */
  public boolean updateNameByMac(String sensorMac, String newName) {
    SQLiteStatement statement = null;
    try {
      statement = dbHelper.getWritableDatabase()
          .compileStatement("UPDATE Sensor SET name=? WHERE mac=?");
      statement.bindString(2, sensorMac);
      DatabaseHelper.bindNullableString(statement, 1, newName);
      statement.execute();
      return true;
    } catch (SQLException e) {
      return false;
    } finally {
      if (statement != null) {
        statement.close();
      }
    }
  }
  
  /**
   * Needs a non-zero sid, since optInt gives 0 when the key is missing. Otherwise nothing is
   * written and false is returned.
   */
  public boolean updateAutomationLevelFromJson(JSONObject sensorJson) {
    if (sensorJson != null) {
      int sensorId = sensorJson.optInt("sid");
      if (sensorId != 0) {
        return updateAutomationLevels(sensorId, sensorJson);
      }
    }
    return false;
  }
  
  /**
   * Loads one sensor together with its automation columns through a LEFT JOIN, so a sensor without
   * an AutomationSensor row is still found. Returns null when no row matches, or when an
   * SQLException or JSONException occurs.
   */
  public Device2 getSensor(int sensorId) {
    Cursor c = null;
    Device2 device = null;
    try {
      c = dbHelper.getReadableDatabase().rawQuery("SELECT A.id, A.rrd_id, A.mac, A.type, A.model, "
            + "A.version, A.name, A.long_name, A.name_gender, A.battery_level, A.signal_level, "
            + "A.custom_mode, A.trigger, A.last_trigger_time, A.status, A.categories, "
            + "A.nameable, A.icon_brand, A.icon_system, A.icon_on, A.icon_off, A.icon_level, "
            + " A.icon_back_mask, A.icon_on_outline, B.controllable, B.mac, B.unitname, "
            + "B.level, B.onoff, B.hub_id, B.brightness, B.color, B.custom_color_id FROM Sensor A "
            + "LEFT JOIN AutomationSensor B on A.id=B.id WHERE A.id=?",
          new String[] { String.valueOf(sensorId) });
      
      if ((c != null) && (c.getCount() >= 1)) {
        c.moveToPosition(0);
        JSONObject json = new JSONObject();
        
        // Kept in a local because the comfort branch needs it again to load the subsensors.
        int id = c.getInt(0); // sid
        json.put("sid", id);
        json.put("srrdid", c.getInt(1));
        json.put("smac", c.getString(2));
        json.put("stype", c.getString(3));
        json.put("smodel", c.getString(4));
        json.put("sver", c.getString(5));
        json.put("sname", c.getString(6));
        json.put("slname", c.getString(7));
        json.put("snamegen", c.getString(8));
        json.put("sbatt", c.getLong(9));
        json.put("ssign", c.getLong(10));
        json.put("smode", c.getString(11));
        json.put("strig", c.getLong(12));
        json.put("slasttrig", c.getString(13));
        json.put("sstat", c.getString(14));
        
        String categories = c.getString(15);
        json.put("scats", categories);
        
        json.put("snameable", c.getInt(16) == 1);
        json.put("sicbrand", c.getString(17));
        json.put("sicsys", c.getString(18));
        json.put("sicon", c.getString(19));
        json.put("sicoff", c.getString(20));
        json.put("siclvl", c.getString(21));
        json.put("sicbm", c.getString(22));
        json.put("siconoo", c.getString(23));
        
        // The categories text chooses the model type, and automation is checked first. Categories
        // containing both labels therefore build a Device, and the comfort subsensors are not
        // loaded. Text with neither label builds a plain Device2.
        if (categories.contains(Category.AUTOMATION.getLabel())) {
          // Columns 24 to 32 come from the joined AutomationSensor row in SELECT order: 24
          // controllable, 25 mac, 26 unitname, 27 level, 28 onoff, 29 hub_id, 30 brightness, 31
          // color, 32 custom_color_id.
          json.put("aunam", c.getString(26));
          json.put("auc", c.getInt(24));
          json.put("aumac", c.getString(25));
          json.put("aulev", c.getInt(27));
          json.put("auono", c.getInt(28));
          json.put("auhid", c.getInt(29));
          json.put("aubri", c.getInt(30));
          json.put("aucol", c.getInt(31));
          json.put("auidcc", c.getInt(32));
          
          device = Device.fromJson(json);
        } else if (categories.contains(Category.COMFORT.getLabel())) {
          // Only comfort sensors pay for this second query, which runs while the main cursor is
          // still open.
          json.put("comsubarray", loadComfortSubsensors(id));
          device = Station.fromJson(json);
        } else {
          device = Device2.fromJson(json);
        }
      }
    } catch (SQLException e) {
      // ignore
    } catch (JSONException e) {
      // ignore
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return device;
  }
  
  /**
   * Reads only the Sensor table, ordered by name with case folded for ASCII letters. Every row
   * becomes a plain Device2 whatever its categories; getAllSensorDetails returns the typed
   * objects. Rows for which fromJson returns null are dropped. After an SQLException or
   * JSONException the list holds the sensors built before the failure.
   */
  public List<Device2> getAllSensors() {
    Cursor c = null;
    List<Device2> list = new ArrayList<Device2>();
    try {
      c = dbHelper.getReadableDatabase().rawQuery("SELECT id, rrd_id, mac, type, model, "
          + "version, name, long_name, name_gender, battery_level, signal_level, "
          + "custom_mode, trigger, last_trigger_time, status, categories, "
          + "nameable, icon_brand, icon_system, icon_on, icon_off, icon_level, "
          + "icon_back_mask, icon_on_outline FROM Sensor ORDER BY name COLLATE NOCASE", null);
      
      if (c != null) {
        int cnt = c.getCount();
        for (int i = 0; i < cnt; ++i) {
          c.moveToPosition(i);
          JSONObject sensorJson = new JSONObject();
          
          // sid is stored as a long here, while getSensor and getAllSensorDetails store it as an
          // int.
          sensorJson.put("sid", c.getLong(0));
          sensorJson.put("srrdid", c.getInt(1));
          sensorJson.put("smac", c.getString(2));
          sensorJson.put("stype", c.getString(3));
          sensorJson.put("smodel", c.getString(4));
          sensorJson.put("sver", c.getString(5));
          sensorJson.put("sname", c.getString(6));
          sensorJson.put("slname", c.getString(7));
          sensorJson.put("snamegen", c.getString(8));
          sensorJson.put("sbatt", c.getLong(9));
          sensorJson.put("ssign", c.getLong(10));
          sensorJson.put("smode", c.getString(11));
          sensorJson.put("strig", c.getLong(12));
          sensorJson.put("slasttrig", c.getString(13));
          sensorJson.put("sstat", c.getString(14));
          sensorJson.put("scats", c.getString(15));
          sensorJson.put("snameable", c.getInt(16) == 1);
          sensorJson.put("sicbrand", c.getString(17));
          sensorJson.put("sicsys", c.getString(18));
          sensorJson.put("sicon", c.getString(19));
          sensorJson.put("sicoff", c.getString(20));
          sensorJson.put("siclvl", c.getString(21));
          sensorJson.put("sicbm", c.getString(22));
          sensorJson.put("siconoo", c.getString(23));
          
          Device2 o = Device2.fromJson(sensorJson);
          if (o != null) {
            list.add(o);
          }
        }
        c.close();
      }
    } catch (SQLException e) {
      if (c != null) {
        c.close();
      }
    } catch (JSONException e) {
      c.close();
    }
    
    return list;
  }
  
  /**
   * Stores getDisplayName() as the name of the row with this device id. Returns true whether or
   * not a row matched.
   */
  public boolean renameSensor(Device2 updatedDevice) {
    SQLiteStatement statement = null;
    try {
      statement = dbHelper.getWritableDatabase().compileStatement("UPDATE Sensor SET name=? "
          + "WHERE id=?");
      statement.bindLong(2, updatedDevice.deviceId);
      DatabaseHelper.bindNullableString(statement, 1, updatedDevice.getDisplayName());
      statement.execute();
      return true;
    } catch (SQLException e) {
      return false;
    } finally {
      if (statement != null) {
        statement.close();
      }
    }
  }
  
  /**
   * Saves by sid: a missing or zero sid returns false, an existing Sensor row is updated, and
   * otherwise a new row is inserted. For example, {"sid":7,...} with no row 7 goes to
   * insertSensor, and saving the same JSON a second time goes to updateSensor.
   */
  public boolean saveSensor(JSONObject sensorJson) {
    if (sensorJson != null) {
      int sid = sensorJson.optInt("sid");
      if (sid != 0) {
        if (hasSensor(sid)) {
          return updateSensor(sid, sensorJson);
        }
        return insertSensor(sid, sensorJson);
      }
    }
    return false;
  }
  
  /**
   * Applies the same row mapping and type choice as getSensor to every sensor, in name order, so
   * each entry is a Device, Station or Device2 depending on its categories. Each comfort sensor
   * costs one extra query through loadComfortSubsensors. Null results from the factories are
   * skipped, and a failure leaves the entries built so far.
   */
  public List<Device2> getAllSensorDetails() {
    Cursor c = null;
    List<Device2> list = new ArrayList<Device2>();
    try {
      c = dbHelper.getReadableDatabase().rawQuery("SELECT A.id, A.rrd_id, A.mac, "
          + "A.type, A.model, A.version, A.name, A.long_name, A.name_gender, A.battery_level, "
          + "A.signal_level, A.custom_mode, A.trigger, A.last_trigger_time, A.status, "
          + "A.categories, A.nameable, A.icon_brand, A.icon_system, A.icon_on, A.icon_off, "
          + "A.icon_level, A.icon_back_mask, A.icon_on_outline, B.controllable, B.mac, "
          + "B.unitname, B.level, B.onoff, B.hub_id, B.brightness, B.color, B.custom_color_id "
          + "FROM Sensor A LEFT JOIN AutomationSensor B on A.id=B.id "
          + "ORDER BY name COLLATE NOCASE", null);
      
      if (c != null) {
        int cnt = c.getCount();
        for (int i = 0; i < cnt; ++i) {
          c.moveToPosition(i);
          JSONObject sensorJson = new JSONObject();
          
          int id = c.getInt(0); // sid
          sensorJson.put("sid", id);
          sensorJson.put("srrdid", c.getInt(1));
          sensorJson.put("smac", c.getString(2));
          sensorJson.put("stype", c.getString(3));
          sensorJson.put("smodel", c.getString(4));
          sensorJson.put("sver", c.getString(5));
          sensorJson.put("sname", c.getString(6));
          sensorJson.put("slname", c.getString(7));
          sensorJson.put("snamegen", c.getString(8));
          sensorJson.put("sbatt", c.getLong(9));
          sensorJson.put("ssign", c.getLong(10));
          sensorJson.put("smode", c.getString(11));
          sensorJson.put("strig", c.getLong(12));
          sensorJson.put("slasttrig", c.getString(13));
          sensorJson.put("sstat", c.getString(14));
          
          String categories = c.getString(15);
          sensorJson.put("scats", categories);
          
          sensorJson.put("snameable", c.getInt(16) == 1);
          sensorJson.put("sicbrand", c.getString(17));
          sensorJson.put("sicsys", c.getString(18));
          sensorJson.put("sicon", c.getString(19));
          sensorJson.put("sicoff", c.getString(20));
          sensorJson.put("siclvl", c.getString(21));
          sensorJson.put("sicbm", c.getString(22));
          sensorJson.put("siconoo", c.getString(23));
          
          Device2 device;
          // Same order of checks as getSensor: the automation label wins over the comfort label.
          if (categories.contains(Category.AUTOMATION.getLabel())) {
            sensorJson.put("aunam", c.getString(26));
            sensorJson.put("auc", c.getInt(24));
            sensorJson.put("aumac", c.getString(25));
            sensorJson.put("aulev", c.getInt(27));
            sensorJson.put("auono", c.getInt(28));
            sensorJson.put("auhid", c.getInt(29));
            sensorJson.put("aubri", c.getInt(30));
            sensorJson.put("aucol", c.getInt(31));
            sensorJson.put("auidcc", c.getInt(32));
            
            device = Device.fromJson(sensorJson);
          } else if (categories.contains(Category.COMFORT.getLabel())) {
            sensorJson.put("comsubarray", loadComfortSubsensors(id));
            device = Station.fromJson(sensorJson);
          } else {
            device = Device2.fromJson(sensorJson);
          }
          if (device != null) {
            list.add(device);
          }
        }
        c.close();
      }
    } catch (SQLException e) {
      if (c != null) {
        c.close();
      }
    } catch (JSONException e) {
      c.close();
    }
    
    return list;
  }
  
  /**
   * Returns only sensors whose AutomationSensor row has controllable=1, each built as a Device.
   * The comma join with ON works as an inner join, so sensors without an automation row are left
   * out rather than filled with nulls.
   */
  public List<Device> getControllableAutomationSensors() {
    Cursor c = null;
    List<Device> list = new ArrayList<Device>();
    try {
      c = dbHelper.getReadableDatabase().rawQuery("SELECT A.id, A.rrd_id, A.mac, "
          + "A.type, A.model, A.version, A.name, A.long_name, A.name_gender, A.battery_level, "
          + "A.signal_level, A.custom_mode, A.trigger, A.last_trigger_time, A.status, "
          + "A.categories, A.nameable, A.icon_brand, A.icon_system, A.icon_on, A.icon_off, "
          + "A.icon_level, A.icon_back_mask, A.icon_on_outline, B.controllable, B.mac, "
          + "B.unitname, B.level, B.onoff, B.hub_id, B.brightness, B.color, B.custom_color_id "
          + "FROM Sensor A, AutomationSensor B on A.id=B.id WHERE B.controllable=1 "
          + "ORDER BY name COLLATE NOCASE", null);
      
      if (c != null) {
        int cnt = c.getCount();
        for (int i = 0; i < cnt; ++i) {
          c.moveToPosition(i);
          JSONObject sensorJson = new JSONObject();
          
          sensorJson.put("sid", c.getLong(0));
          sensorJson.put("srrdid", c.getInt(1));
          sensorJson.put("smac", c.getString(2));
          sensorJson.put("stype", c.getString(3));
          sensorJson.put("smodel", c.getString(4));
          sensorJson.put("sver", c.getString(5));
          sensorJson.put("sname", c.getString(6));
          sensorJson.put("slname", c.getString(7));
          sensorJson.put("snamegen", c.getString(8));
          sensorJson.put("sbatt", c.getLong(9));
          sensorJson.put("ssign", c.getLong(10));
          sensorJson.put("smode", c.getString(11));
          sensorJson.put("strig", c.getLong(12));
          sensorJson.put("slasttrig", c.getString(13));
          sensorJson.put("sstat", c.getString(14));
          sensorJson.put("scats", c.getString(15));
          sensorJson.put("snameable", c.getInt(16) == 1);
          sensorJson.put("sicbrand", c.getString(17));
          sensorJson.put("sicsys", c.getString(18));
          sensorJson.put("sicon", c.getString(19));
          sensorJson.put("sicoff", c.getString(20));
          sensorJson.put("siclvl", c.getString(21));
          sensorJson.put("sicbm", c.getString(22));
          sensorJson.put("siconoo", c.getString(23));
          
          // With the inner join and the controllable=1 filter, column 24 holds 1 on every row, so
          // every row reaches this branch.
          if (!c.isNull(24)) {
            sensorJson.put("aunam", c.getString(26));
            sensorJson.put("auc", c.getInt(24));
            sensorJson.put("aumac", c.getString(25));
            sensorJson.put("aulev", c.getInt(27));
            sensorJson.put("auono", c.getInt(28));
            sensorJson.put("auhid", c.getInt(29));
            sensorJson.put("aubri", c.getInt(30));
            sensorJson.put("aucol", c.getInt(31));
            sensorJson.put("auidcc", c.getInt(32));
            
            list.add(Device.fromJson(sensorJson));
          }
        }
        c.close();
      }
    } catch (SQLException e) {
      if (c != null) {
        c.close();
      }
    } catch (JSONException e) {
      c.close();
    }
    
    return list;
  }
  
  /**
   * Returns the sensors that have a ComfortSensor marker row, in name order. Each one is built as
   * a Station with its subsensors loaded by a separate query. Unlike getSensor, this method does
   * not look at the categories text.
   */
  public List<Station> getComfortSensors() {
    Cursor c = null;
    List<Station> list = new ArrayList<Station>();
    try {
      c = dbHelper.getReadableDatabase().rawQuery("SELECT A.id, A.rrd_id, A.mac, "
          + "A.type, A.model, A.version, A.name, A.long_name, A.name_gender, A.battery_level, "
          + "A.signal_level, A.custom_mode, A.trigger, A.last_trigger_time, A.status, "
          + "A.categories, A.nameable, A.icon_brand, A.icon_system, A.icon_on, A.icon_off, "
          + "A.icon_level, A.icon_back_mask, A.icon_on_outline FROM Sensor A, "
          + "ComfortSensor CS WHERE A.id=CS.id ORDER BY name COLLATE NOCASE", null);
      
      if (c != null) {
        int cnt = c.getCount();
        for (int i = 0; i < cnt; ++i) {
          c.moveToPosition(i);
          JSONObject sensorJson = new JSONObject();
          
          int id = c.getInt(0); // sid
          sensorJson.put("sid", id);
          sensorJson.put("srrdid", c.getInt(1));
          sensorJson.put("smac", c.getString(2));
          sensorJson.put("stype", c.getString(3));
          sensorJson.put("smodel", c.getString(4));
          sensorJson.put("sver", c.getString(5));
          sensorJson.put("sname", c.getString(6));
          sensorJson.put("slname", c.getString(7));
          sensorJson.put("snamegen", c.getString(8));
          sensorJson.put("sbatt", c.getLong(9));
          sensorJson.put("ssign", c.getLong(10));
          sensorJson.put("smode", c.getString(11));
          sensorJson.put("strig", c.getLong(12));
          sensorJson.put("slasttrig", c.getString(13));
          sensorJson.put("sstat", c.getString(14));
          sensorJson.put("scats", c.getString(15));
          sensorJson.put("snameable", c.getInt(16) == 1);
          sensorJson.put("sicbrand", c.getString(17));
          sensorJson.put("sicsys", c.getString(18));
          sensorJson.put("sicon", c.getString(19));
          sensorJson.put("sicoff", c.getString(20));
          sensorJson.put("siclvl", c.getString(21));
          sensorJson.put("sicbm", c.getString(22));
          sensorJson.put("siconoo", c.getString(23));
          // The cursor row id selects the subsensors, so a marker row with no subsensor rows gives
          // a Station with an empty comsubarray.
          sensorJson.put("comsubarray", loadComfortSubsensors(id));
          
          list.add(Station.fromJson(sensorJson));
        }
        c.close();
      }
    } catch (SQLException e) {
      if (c != null) {
        c.close();
      }
    } catch (JSONException e) {
      c.close();
    }
    
    return list;
  }
}
