/*
 * Keeps video entries in the Video table, each tied to an alert through alert_id. save inserts one
 * JSON object keyed vid, vpic, vstr, vname and vdate under a given alert id. deleteByAlertId and
 * clear remove rows, and getByAlertId rebuilds VideoInfo objects for one alert. Writes return
 * false instead of throwing when SQLite raises SQLException.
 */
package com.welvelia.android.homescope.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import com.welvelia.android.homescope.model.VideoInfo;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;

public final class VideoDao {

    private static final Logger logger = LoggerFactory.getLogger(VideoDao.class);

    private final DatabaseHelper database;

    public VideoDao(final DatabaseHelper database) {
        this.database = database;
    }

    /**
     * Parameter indexes follow the INSERT column list. image_url, stream_url, name and date take
     * indexes 1 to 4 from vpic, vstr, vname and vdate; the video id takes 5 and the alert id takes
     * 6.
     */
    private static void bindVideo(final SQLiteStatement update, final long alertId, final long videoId, final JSONObject video)
            throws SQLException {
        update.bindLong(5, videoId);
        update.bindLong(6, alertId);
        DatabaseHelper.bindNullableString(update, 4, video.optString("vdate"));
        DatabaseHelper.bindNullableString(update, 3, video.optString("vname"));
        DatabaseHelper.bindNullableString(update, 2, video.optString("vstr"));
        DatabaseHelper.bindNullableString(update, 1, video.optString("vpic"));
    }

    private boolean insertVideo(final long alertId, final long videoId, final JSONObject video) {
        SQLiteStatement insert = null;
        try {
            insert = this.database.getWritableDatabase().compileStatement(
                    "INSERT INTO Video (image_url, stream_url, name, date, id, alert_id) VALUES (?, ?, ?, ?, ?, ?)");
            bindVideo(insert, alertId, videoId, video);

            insert.executeInsert();
            insert.close();
            // Nulling the reference after close keeps the fallback below from closing it a second
            // time.
            insert = null;

            return true;
        } catch (final SQLException e) {
        }

        if (insert != null) {
            insert.close();
        }

        return false;
    }

    public boolean clear() {
        SQLiteStatement delete = null;
        try {
            delete = this.database.getWritableDatabase().compileStatement("DELETE FROM Video");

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
     * Removes every video of one alert and returns true even when that alert had none.
     */
    public boolean deleteByAlertId(final long alertId) {
        SQLiteStatement delete = null;
        try {
            delete = this.database.getWritableDatabase().compileStatement("DELETE FROM Video WHERE alert_id=?");
            delete.bindLong(1, alertId);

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
     * Always goes straight to INSERT with no existence check, unlike the record and scenario save
     * methods. A missing or zero vid returns false without touching the database.
     */
    public boolean save(final long alertId, final JSONObject video) {
        if (video != null) {
            final long videoId = video.optLong("vid", 0L);
            if (videoId != 0L) {
                return insertVideo(alertId, videoId, video);
            }
        }

        return false;
    }

    /**
     * The query has no ORDER BY, so the videos of one alert come back in whatever order SQLite
     * yields them. Each row becomes JSON keyed vid, aid, vdate, vpic, vname and vstr, and rows
     * that VideoInfo.fromJson maps to null are left out.
     */
    public List<VideoInfo> getByAlertId(final long alertId) {
        final List<VideoInfo> result = new ArrayList<>();
        Cursor cursor = null;


        final String[] wheres = new String[] {String.valueOf(alertId)};

        try {
            cursor = this.database.getReadableDatabase().rawQuery(
                    "SELECT id, alert_id, image_url, stream_url, name, date FROM Video WHERE alert_id=?", wheres);

            if (cursor != null) {
                final int count = cursor.getCount();

                for (int i = 0; i < count; ++i) {
                    cursor.moveToPosition(i);

                    final JSONObject record = new JSONObject();
                    record.put("vid", cursor.getLong(0));
                    record.put("aid", cursor.getLong(1));
                    record.put("vdate", cursor.getString(5));
                    record.put("vpic", cursor.getString(2));
                    record.put("vname", cursor.getString(4));
                    record.put("vstr", cursor.getString(3));

                    final VideoInfo rec = VideoInfo.fromJson(record);
                    if (rec != null) {
                        result.add(rec);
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
