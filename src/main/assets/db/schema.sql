CREATE TABLE IF NOT EXISTS Alert (id INTEGER PRIMARY KEY, description TEXT, date TEXT, image_url TEXT, isnew INTEGER, timestamp INTEGER);
CREATE TABLE IF NOT EXISTS Recipient (alert_id INTEGER, type TEXT, value TEXT);
CREATE TABLE IF NOT EXISTS Video (id INTEGER, alert_id INTEGER, image_url TEXT, stream_url TEXT, name TEXT, date TEXT);
CREATE TABLE IF NOT EXISTS History (timestamp INTEGER PRIMARY KEY, description TEXT, image_url TEXT, date TEXT);
CREATE TABLE IF NOT EXISTS Camera (id INTEGER PRIMARY KEY, title TEXT, model TEXT, mac TEXT, flag INTEGER);
CREATE TABLE IF NOT EXISTS Image (url TEXT PRIMARY KEY, data BLOB);
CREATE TABLE IF NOT EXISTS Record (id INTEGER PRIMARY KEY, name TEXT, date TEXT, duration INTEGER, isnew INTEGER, timestamp INTEGER, image_url TEXT, stream_url TEXT);
CREATE TABLE IF NOT EXISTS Scenario (id INTEGER PRIMARY KEY, name TEXT, detail TEXT, actions TEXT, active INTEGER, editable INTEGER, trigger_id INTEGER);
CREATE TABLE IF NOT EXISTS Ambiance (id INTEGER PRIMARY KEY, label TEXT, color INTEGER, brightness INTEGER);
CREATE TABLE IF NOT EXISTS Sensor (id INTEGER PRIMARY KEY, rrd_id INTEGER, mac TEXT, type TEXT, model TEXT, version TEXT, name TEXT, long_name TEXT, name_gender TEXT, battery_level INTEGER, signal_level INTEGER, custom_mode TEXT, trigger INTEGER, last_trigger_time TEXT, status TEXT, categories TEXT, nameable INTEGER, icon_brand TEXT, icon_system TEXT, icon_on TEXT, icon_off TEXT, icon_level TEXT, icon_back_mask TEXT, icon_on_outline TEXT);
CREATE TABLE IF NOT EXISTS AutomationSensor (id INTEGER PRIMARY KEY, unitname TEXT, mac TEXT, controllable INTEGER, level INTEGER, onoff INTEGER, hub_id INTEGER, brightness INTEGER, color INTEGER, custom_color_id INTEGER);
CREATE TABLE IF NOT EXISTS ComfortSensor (id INTEGER PRIMARY KEY);
CREATE TABLE IF NOT EXISTS ComfortSubsensor (id INTEGER, name TEXT NOT NULL, icon TEXT, value TEXT);
CREATE TABLE IF NOT EXISTS Ws (id INTEGER, parameter TEXT, last_start INTEGER, last_success INTEGER, last_http_failure INTEGER, PRIMARY KEY (id, parameter))
