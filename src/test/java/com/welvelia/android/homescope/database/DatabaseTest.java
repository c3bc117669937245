/*
 * Each test writes rows through the same listener callbacks or DAOs the app uses. Most tests then
 * call restart(), which closes the application's helper and opens a fresh DatabaseHelper over the
 * same file, and read the rows back with a DAO built on that new helper. A pass therefore shows
 * that the data reached the file and not just a live connection. The reopened helper is kept in a
 * field so the @After method can close it. tableCounts() serves the reset test, which compares
 * every table's row count before and after the app's reset path. Two tests stay on one helper to
 * check that saving a known id updates rather than duplicates, and that an uncommitted transaction
 * is lost on close.
 */
package com.welvelia.android.homescope.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.app.AlarmManager;
import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;

import com.welvelia.android.homescope.AppDriver;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.model.Ambiance;
import com.welvelia.android.homescope.model.AlertConfig;
import com.welvelia.android.homescope.model.Announcement;
import com.welvelia.android.homescope.model.Camera2;
import com.welvelia.android.homescope.model.Device;
import com.welvelia.android.homescope.model.Device2;
import com.welvelia.android.homescope.model.DeviceStatus;
import com.welvelia.android.homescope.model.Home;
import com.welvelia.android.homescope.model.Recording;
import com.welvelia.android.homescope.model.Scenario;
import com.welvelia.android.homescope.model.SensorValueType;
import com.welvelia.android.homescope.model.Station;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The local cache: what the gateway's lists write through the application's writers and DatabaseHelper is read back
 * by the DAOs the pages use, also after a restart (a new DatabaseHelper on the same Main.db).
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private HomescopeApplication app;
    /**
     * Set only by restart(), so it stays null in tests that never restart; closeReopened checks
     * for that.
     */
    private DatabaseHelper reopened;

    @Before
    public void setUp() {
        app = (HomescopeApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void closeReopened() {
        // Tests that never call restart() leave the field null, so there is nothing to close.
        if (reopened != null) {
            reopened.close();
        }
    }

    /** The app restarts: its helper is closed and a new one opens the same file. */
    private DatabaseHelper restart() {
        // Closing first means anything not yet in the file, such as an open transaction, is gone
        // before the new helper reads it; the rollback test depends on this order.
        app.getHomeDatabase().close();
        reopened = new DatabaseHelper(app);
        return reopened;
    }

    /**
     * org.json accepts unquoted keys and single-quoted strings, which keeps the JSON literals in
     * the tests short.
     */
    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    /**
     * Builds a sensor entry with every common field set, and derives some fields from the id: id
     * 11 gives srrdid 111 and smac 'm11', and slname appends ' long' to the name. Callers add the
     * category-specific keys with put() afterwards.
     */
    private static JSONObject sensor(int id, String name, String type, String categories) throws Exception {
        return json("{sid:" + id + ",srrdid:" + (id + 100) + ",smac:'m" + id + "',stype:'" + type + "',smodel:'x',"
                + "sver:'1',sname:'" + name + "',slname:'" + name + " long',snamegen:'m',sbatt:80,ssign:4,"
                + "smode:'USED',strig:0,slasttrig:'',sstat:'OK',scats:'" + categories + "',snameable:true}");
    }

    @Test
    public void sensorsWithAutomationAndComfortValuesAreReadBackAfterARestart() throws Exception {
        // The au* keys are the automation fields; aulev 40, aumac '00:11' and auidcc 3 are read
        // back below as level, MAC and ambiance id.
        JSONObject plug = sensor(11, "Plug", "ON_OFF_PLUG", "automation")
                .put("aumac", "00:11").put("aunam", "unit").put("auc", 1).put("aulev", 40).put("auono", 1)
                .put("auhid", 0).put("aubri", 90).put("aucol", 255).put("auidcc", 3);
        // A comfort sensor carries its readings in comsubarray; each entry's comsubval is read
        // back through getUnit of the matching SensorValueType, and the Humidity entry has no
        // comsubico at all.
        JSONObject station = sensor(12, "Station", "TEMP_HUM", "comfort").put("comsubarray", new JSONArray()
                .put(json("{comsubnam:'Temperature',comsubico:'temp_picto.png',comsubval:'21.5'}"))
                .put(json("{comsubnam:'Humidity',comsubval:'40'}")));
        JSONObject door = sensor(13, "Door", "MAGNETIC", "alarm");
        door.remove("sstat"); // listed without a status
        // The list goes through the automation loader's own listener, so the rows are written the
        // way a loaded list writes them, not by calling SensorDao directly.
        app.getAutomationLoader().new AutomationListListener().onListLoaded(Arrays.asList(plug, station, door));

        SensorDao dao = new SensorDao(restart());
        List<Device2> all = dao.getAllSensorDetails();
        // The expected order is Door, Plug, Station. Each entry comes back as the class its
        // category calls for: a plain Device2 for the alarm sensor, Device for automation and
        // Station for comfort.
        assertEquals(3, all.size());
        assertEquals(Device2.class, all.get(0).getClass());
        assertEquals("Door", all.get(0).getName());
        // The door was listed without sstat, so its status reads back as UNKNOWN.
        assertEquals(DeviceStatus.UNKNOWN, all.get(0).getStatus());
        Device device = (Device) all.get(1);
        assertEquals(40, device.getLevel());
        assertEquals("00:11", device.getMac());
        assertEquals(3, device.getAmbiance().getAmbianceId());
        Station comfort = (Station) all.get(2);
        assertEquals("21.5", comfort.getSubItem(SensorValueType.TEMPERATURE).getUnit());
        assertEquals("40", comfort.getSubItem(SensorValueType.HUMIDITY).getUnit());
        // Only the automation sensor counts as controllable and only the station as comfort, while
        // getAllSensors still returns all three.
        assertEquals(Collections.singletonList(device), dao.getControllableAutomationSensors());
        assertEquals(Collections.singletonList(comfort), dao.getComfortSensors());
        assertEquals(3, dao.getAllSensors().size());
    }

    @Test
    public void alertsWithRecipientsAndVideosAreReadBackAfterARestart() throws Exception {
        // AlertStoreSyncCallback is the alert service's writer. onListLoaded stores the alerts,
        // onItemsLoaded the recipients of alert 5 and onItemsUpdated its videos, each keyed by the
        // alert id passed first.
        com.welvelia.android.homescope.command.AlertWebService.AlertStoreSyncCallback writer =
                app.getAlertWebService().new AlertStoreSyncCallback();
        writer.onListLoaded(Arrays.asList(
                json("{aid:5,adesc:'Intrusion',adate:'d5',apic:'p5',anew:1,atime:500}"),
                json("{aid:6,adesc:'Smoke',adate:'d6',apic:'p6',anew:0,atime:600}")));
        writer.onItemsLoaded(5, Arrays.asList(json("{rtype:'sms',rval:'0600'}"), json("{rtype:'outcall',rval:'0700'}")));
        writer.onItemsUpdated(5, Collections.singletonList(json("{vid:9,vname:'cam',vdate:'v',vpic:'vp',vstr:'rtsp'}")));

        AlertDao dao = new AlertDao(restart());
        List<Announcement> alerts = dao.getAlerts();
        // Newest first by atime: Smoke (600) comes before Intrusion (500), and the latest alert is
        // id 6.
        assertEquals(2, alerts.size());
        assertEquals("Smoke", alerts.get(0).getDescription());
        assertEquals(6, dao.getLatestAlert().announcementId);
        Announcement alert = dao.getAlert(5);
        assertTrue(alert.isNew());
        assertEquals("p5", alert.getPicture());
        // The two recipients keep their order: rtype 'sms' maps to MsisdnType.SMS, and the second
        // keeps rval '0700'.
        assertEquals(2, alert.getOptions().size());
        assertEquals(AlertConfig.MsisdnType.SMS, alert.getOptions().get(0).getActionType());
        assertEquals("0700", alert.getOptions().get(1).getValue());
        // The one video's vstr is read back as its summary, and audioId holds the id of the alert
        // it was saved under, 5.
        assertEquals(1, alert.getDetails().size());
        assertEquals("rtsp", alert.getDetails().get(0).getSummary());
        assertEquals(5, alert.getDetails().get(0).audioId);
        // markAsRead has to reach the row, since anew:1 was read back as new just before.
        dao.markAsRead(5);
        assertFalse(dao.getAlert(5).isNew());
    }

    @Test
    public void camerasAndTheirFlagsAreReadBackAfterARestart() throws Exception {
        // One camera row goes through the command service's cache writer, then setFlag on camera 4
        // has to report success before the restart; the read-back checks the flags from the row
        // and from that call together.
        app.getCommandService().new CacheWriteCallback().onListLoaded(Collections.singletonList(
                json("{cid:4,ctit:'Garden',cmod:'RC8061',cma:'aa:bb',cap:1,cda:0,clm:0,cls:0,cps:1,cpb:0,cr24:0,"
                        + "czo:0,cpda:0,cf:1}")));
        assertTrue(new CameraDao(app.getHomeDatabase()).setFlag(4, 3, true));

        CameraDao dao = new CameraDao(restart());
        // Looked up by its MAC (cma), the camera keeps cid 4 as cameraId.
        Camera2 camera = dao.getByMac("aa:bb");
        assertEquals(4, camera.cameraId);
        assertEquals("Garden", camera.getTitle());
        assertTrue(camera.isAccessPoint() && camera.isSoundDetected() && camera.isFavourite() && camera.isLocked());
        assertFalse(camera.isDayAlarm() || camera.isMotion() || camera.isRecording24h());
        // getAll returns that same single camera, compared with equals.
        assertEquals(Collections.singletonList(camera), dao.getAll());
    }

    @Test
    public void recordingsAreReadBackNewestFirstAfterARestart() throws Exception {
        // rtime orders the list: Yard (200) comes before Hall (100), and getLatest returns rid 2.
        app.getHomeService().new ReplaceListener().onListLoaded(Arrays.asList(
                json("{rid:1,rname:'Hall',rdate:'d1',rdur:30,rnew:1,rtime:100,rpic:'p1',rvid:'v1'}"),
                json("{rid:2,rname:'Yard',rdate:'d2',rdur:12,rnew:0,rtime:200,rpic:'p2',rvid:'v2'}")));

        RecordDao dao = new RecordDao(restart());
        List<Recording> all = dao.getAll();
        assertEquals(2, all.size());
        assertEquals("Yard", all.get(0).getName());
        assertEquals("v1", all.get(1).getVideoUrl());
        assertEquals(2, dao.getLatest().recordingId);
    }

    @Test
    public void historyIsReadBackNewestFirstAfterARestart() throws Exception {
        // History rows carry no id field; the assertions expect htime as homeId, with 2000 both
        // first and latest.
        app.getLogCommands().new LogListener().onListLoaded(Arrays.asList(
                json("{htime:1000,hdesc:'Armed',hpic:'lock',hdate:'d1'}"),
                json("{htime:2000,hdesc:'Disarmed',hpic:'unlock',hdate:'d2'}")));

        HistoryDao dao = new HistoryDao(restart());
        List<Home> all = dao.getAll();
        assertEquals(2, all.size());
        assertEquals("Disarmed", all.get(0).getDescription());
        assertEquals("d1", all.get(1).getDate());
        assertEquals(2000, dao.getLatest().homeId);
    }

    @Test
    public void standaloneScenariosAreReadBackAfterARestart() throws Exception {
        // Only scenarios with stid 0 count as standalone, so Triggered (stid 7) is left out and
        // the other two keep sid order.
        app.getScenarioService().new ScenarioReplaceListener().onListLoaded(Arrays.asList(
                json("{sid:1,sname:'Night',sdet:'all off',sacti:'a',sact:1,sedit:1,stid:0}"),
                json("{sid:2,sname:'Away',sdet:'arm',sacti:'b',sact:0,sedit:1,stid:0}"),
                json("{sid:3,sname:'Triggered',sdet:'t',sacti:'c',sact:0,sedit:0,stid:7}")));

        List<Scenario> all = new ScenarioDao(restart()).getStandalone();
        assertEquals(2, all.size());
        assertEquals("Night", all.get(0).getName());
        assertEquals(2, all.get(1).scenarioId);
    }

    @Test
    public void ambiancesAreReadBackByLabelAfterARestart() throws Exception {
        // Ambiance 2 is saved twice; the second save, with label 'Warm' and brightness 70,
        // replaces the first, which leaves two rows.
        AmbianceDao writer = new AmbianceDao(app.getHomeDatabase());
        assertTrue(writer.saveAmbiance(new Ambiance(2, "warm", 0xff8800, 60, false)));
        assertTrue(writer.saveAmbiance(new Ambiance(1, "Cold", 0x0088ff, 80, false)));
        assertTrue(writer.saveAmbiance(new Ambiance(2, "Warm", 0xff8800, 70, false)));

        AmbianceDao dao = new AmbianceDao(restart());
        // Sorted by label, 'Cold' comes before 'Warm'.
        List<Ambiance> all = dao.getAmbiances();
        assertEquals(2, all.size());
        assertEquals("Cold", all.get(0).getLabel());
        assertEquals(70, dao.getAmbiance(2).getBrightness());
        assertEquals(0xff8800, dao.getAmbiance(2).getColor());
    }

    @Test
    public void imagesAreStoredByUrlAndDecodedAfterARestart() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 8 by 4 PNG, so getBitmap has bytes it can decode after the restart.
        Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ImageDao writer = new ImageDao(app.getHomeDatabase());
        assertFalse(writer.exists("http://x/a.png"));
        // The URL is the key: insert stores one byte, then update replaces it with the PNG bytes
        // under the same URL; the test expects 0 from both calls.
        assertEquals(0, writer.insert("http://x/a.png", new byte[] {1}));
        assertEquals(0, writer.update("http://x/a.png", png.toByteArray()));

        ImageDao dao = new ImageDao(restart());
        assertTrue(dao.exists("http://x/a.png"));
        // getBitmap decodes the stored bytes at the requested 8 by 4 size; an unknown URL gives
        // null.
        Bitmap bitmap = dao.getBitmap("http://x/a.png", 8, 4, null);
        assertEquals(8, bitmap.getWidth());
        assertNull(dao.getBitmap("http://x/b.png", 8, 4, null));
    }

    @Test
    public void webServiceStatusPerRequestCodeIsReadBackAfterARestart() throws Exception {
        WsStatusDao writer = new WsStatusDao(app.getHomeDatabase());
        // A request is keyed by its code and parts: code 8 with part '25' has no result after
        // markStart until markSuccess is recorded.
        assertTrue(writer.markStart(8, "25"));
        assertFalse(writer.hasResult(8, "25"));
        assertTrue(writer.markSuccess(8, "25"));
        assertTrue(writer.markHttpFailure(21, "a", "b"));

        WsStatusDao dao = new WsStatusDao(restart());
        assertTrue(dao.hasResult(8, "25"));
        // The failure recorded for code 21 with parts 'a' and 'b' counts as a result only for both
        // parts together, and exists finds it under the joined key 'a/b'.
        assertTrue(dao.hasResult(21, "a", "b"));
        assertFalse(dao.hasResult(21, "a"));
        assertTrue(dao.exists(21, "a/b"));
    }

    /** Row count of every table in Main.db, by name. */
    private static Map<String, Long> tableCounts(SQLiteDatabase db) {
        // TreeMap keeps the entries sorted by table name.
        Map<String, Long> counts = new TreeMap<>();
        // android_metadata is Android's own locale table, not one the app creates, so it is left
        // out of the counts.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name<>'android_metadata'", null);
        while (c.moveToNext()) {
            counts.put(c.getString(0), DatabaseUtils.queryNumEntries(db, c.getString(0)));
        }
        c.close();
        return counts;
    }

    @Test
    public void theAppResetDropsAndRebuildsEveryTableEmptyOnTheNextOpen() throws Exception {
        DatabaseHelper helper = app.getHomeDatabase();
        // One row goes into each app table, including the sensor's automation and comfort parts,
        // so that no table starts out empty.
        new SensorDao(helper).saveSensor(sensor(1, "Plug", "ON_OFF_PLUG", "automation,comfort").put("aumac", "m")
                .put("comsubarray", new JSONArray().put(json("{comsubnam:'Noise',comsubval:'40'}"))));
        new AlertDao(helper).saveAlert(json("{aid:1,adesc:'a',adate:'d',apic:'p',anew:1,atime:1}"));
        new RecipientDao(helper).insert(1, json("{rtype:'sms',rval:'1'}"));
        new VideoDao(helper).save(1, json("{vid:1}"));
        new HistoryDao(helper).save(json("{htime:1}"));
        new CameraDao(helper).save(json("{cid:1}"));
        new ImageDao(helper).insert("u", new byte[] {1});
        new RecordDao(helper).save(json("{rid:1}"));
        new ScenarioDao(helper).save(json("{sid:1}"));
        new AmbianceDao(helper).saveAmbiance(new Ambiance(1, "a", 1, 1, false));
        new WsStatusDao(helper).markStart(1);
        Map<String, Long> before = tableCounts(helper.getReadableDatabase());
        // All 14 tables must hold rows; otherwise the empty-after-reset check below would prove
        // nothing.
        assertEquals(14, before.size());
        assertFalse(before.containsValue(0L));

        // onAppReady ends the process with System.exit(2); here the exit is stopped where it is asked for.
        assertEquals(Integer.valueOf(2), AppDriver.runUntilExit(() -> app.onAppReady(true)));
        // Besides exiting, the reset leaves an alarm scheduled with AlarmManager.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(Shadows.shadowOf(alarms).getNextScheduledAlarm());

        // Opening the database again gives schema version 23 with the same table names, each
        // holding zero rows.
        SQLiteDatabase rebuilt = app.getHomeDatabase().getReadableDatabase();
        assertEquals(23, rebuilt.getVersion());
        Map<String, Long> after = tableCounts(rebuilt);
        assertEquals(before.keySet(), after.keySet());
        assertEquals(Collections.singleton(0L), new HashSet<>(after.values()));
    }

    @Test
    public void aSecondSaveOfAKnownIdUpdatesItsRowsInPlace() throws Exception {
        // Every DAO here uses the app's live helper with no restart, so the checks are only about
        // updates in place.
        SensorDao sensors = new SensorDao(app.getHomeDatabase());
        JSONObject station = sensor(12, "Station", "TEMP_HUM", "comfort").put("comsubarray", new JSONArray()
                .put(json("{comsubnam:'Temperature',comsubval:'21'}")).put(json("{comsubnam:'Co2',comsubval:'400'}")));
        JSONObject plug = sensor(11, "Plug", "ON_OFF_PLUG", "automation").put("aumac", "00:11").put("aulev", 10);
        assertTrue(sensors.saveSensor(station) && sensors.saveSensor(plug));
        // Station 12 is saved again under a new name with only Temperature; its Co2 reading must
        // not remain from the first save.
        station.put("sname", "Lounge").put("comsubarray", new JSONArray().put(json("{comsubnam:'Temperature',comsubval:'22'}")));
        assertTrue(sensors.saveSensor(station) && sensors.saveSensor(plug.put("aulev", 55)));
        // A sensor without sid is refused, and the count below stays at two.
        assertFalse(sensors.saveSensor(json("{sname:'no id'}")));

        // Alert id 5 is written twice through AlertCacheWriter; the second list's description and
        // anew:0 win, and only one alert remains.
        app.getAlertWebService().new AlertCacheWriter().onListLoaded(Collections.singletonList(
                json("{aid:5,adesc:'Intrusion',adate:'d',apic:'p',anew:1,atime:5}")));
        app.getAlertWebService().new AlertCacheWriter().onListLoaded(Collections.singletonList(
                json("{aid:5,adesc:'Intrusion seen',adate:'d',apic:'p',anew:0,atime:5}")));
        // MergeListener writes recording rid 1 twice, and the second name, 'Hall 2', is the one
        // read back.
        app.getHomeService().new MergeListener().onListLoaded(Collections.singletonList(
                json("{rid:1,rname:'Hall',rdate:'d',rdur:1,rnew:1,rtime:1,rpic:'p',rvid:'v'}")));
        app.getHomeService().new MergeListener().onListLoaded(Collections.singletonList(
                json("{rid:1,rname:'Hall 2',rdate:'d',rdur:1,rnew:1,rtime:1,rpic:'p',rvid:'v'}")));
        CameraDao cameras = new CameraDao(app.getHomeDatabase());
        cameras.save(json("{cid:4,ctit:'Garden',cmod:'m',cma:'aa'}"));
        // The second save of camera 4 changes its title and sets cf, which is read back as
        // favourite.
        cameras.save(json("{cid:4,ctit:'Porch',cmod:'m',cma:'aa',cf:1}"));
        // Rows sharing htime 7 end up as one, and the later description 'b' is the latest.
        new HistoryDao(app.getHomeDatabase()).save(json("{htime:7,hdesc:'a',hpic:'p',hdate:'d'}"));
        new HistoryDao(app.getHomeDatabase()).save(json("{htime:7,hdesc:'b',hpic:'p',hdate:'d'}"));
        new ScenarioDao(app.getHomeDatabase()).save(json("{sid:1,sname:'Night',sdet:'d',stid:0}"));
        new ScenarioDao(app.getHomeDatabase()).save(json("{sid:1,sname:'Late',sdet:'d',stid:0}"));

        Station lounge = (Station) sensors.getSensor(12);
        assertEquals("Lounge", lounge.getName());
        assertEquals("22", lounge.getSubItem(SensorValueType.TEMPERATURE).getUnit());
        assertNull(lounge.getSubItem(SensorValueType.CO2));
        assertEquals(55, ((Device) sensors.getSensor(11)).getLevel());
        assertEquals(2, sensors.getAllSensors().size());
        List<Announcement> alerts = new AlertDao(app.getHomeDatabase()).getAlerts();
        assertEquals(1, alerts.size());
        assertEquals("Intrusion seen", alerts.get(0).getDescription());
        assertFalse(alerts.get(0).isNew());
        assertEquals("Hall 2", new RecordDao(app.getHomeDatabase()).getAll().get(0).getName());
        assertEquals(1, cameras.getAll().size());
        assertTrue(cameras.getById(4).isFavourite());
        assertEquals("Porch", cameras.getById(4).getTitle());
        assertEquals("b", new HistoryDao(app.getHomeDatabase()).getLatest().getDescription());
        assertEquals("Late", new ScenarioDao(app.getHomeDatabase()).getStandalone().get(0).getName());
    }

    @Test
    public void closingTheHelperRollsBackAnUncommittedTransaction() throws Exception {
        DatabaseHelper helper = app.getHomeDatabase();
        // The first transaction is committed and must survive; the second is still open when
        // restart() closes the helper.
        helper.beginTransaction();
        new AlertDao(helper).saveAlert(json("{aid:1,adesc:'kept',adate:'d',apic:'p',anew:1,atime:1}"));
        helper.commitTransaction();
        helper.beginTransaction();
        new AlertDao(helper).saveAlert(json("{aid:2,adesc:'lost',adate:'d',apic:'p',anew:1,atime:2}"));

        // Only the committed alert 1 is found after the restart.
        List<Announcement> alerts = new AlertDao(restart()).getAlerts();
        assertEquals(1, alerts.size());
        assertEquals("kept", alerts.get(0).getDescription());
    }
}
