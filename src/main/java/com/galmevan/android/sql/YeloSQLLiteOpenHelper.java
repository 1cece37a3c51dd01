/*
 * Caches calls, voicemails, devices, phone numbers and handle-to-number pairs in a local SQLite
 * database, and maps rows to and from the app's item objects. Four private mappers each turn the
 * cursor's current row into an item, and every reader walks its cursor through one of them and
 * closes it in a finally block. Most readers and writers scope rows by the account id from Utils,
 * and every list reader returns an empty list when that id is null. Any schema version change
 * drops and recreates every table. Voicemail writes are reported to an optional listener.
 */
package com.galmevan.android.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.galmevan.android.data.CallLogItem;
import com.galmevan.android.data.DeviceItem;
import com.galmevan.android.data.NumberItem;
import com.galmevan.android.data.VoicemailItem;
import com.galmevan.android.utils.Events;
import com.galmevan.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLiteOpenHelper opens the database lazily on the first getReadableDatabase or
 * getWritableDatabase call. At that point it runs onCreate, onUpgrade or onDowngrade by comparing
 * the stored version with DATABASE_VERSION.
 */
public class YeloSQLLiteOpenHelper extends SQLiteOpenHelper {

	/**
	 * Raising this number makes the next open run onUpgrade, which discards all cached rows;
	 * lowering it runs onDowngrade, which has the same effect.
	 */
	private final static int DATABASE_VERSION = 27;
	private final static String DATABASE_NAME = "yelo";
	private final static String TAG = "YeloSQL";

	/**
	 * Kept only to look up the current account id through Utils on each read or write.
	 */
	private final Context context;
	/**
	 * Used only to record an event when the schema is created, upgraded or downgraded.
	 */
	private final Events events;
	/**
	 * Optional observer for voicemail insert, update and delete; null means no notifications, and
	 * setVoicemailSQLiteListener replaces it rather than adding a second one.
	 */
	private GalmeVanVoicemailSQLiteListener voicemailSQLiteListener;

	public YeloSQLLiteOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
		events = new Events(context);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.w(TAG, "creating sqllite db");

		// The account columns hold the id from Utils and are what the readers filter on; yelo_user
		// has no account column, so handle pairs are shared by all accounts.
		String device = "CREATE TABLE yelo_device (_id INTEGER PRIMARY KEY,device_id TEXT,account TEXT,type INTEGER,blocked INTEGER,host INTEGER,last_activity INTEGER,name TEXT,ip TEXT,model TEXT,brand TEXT );\n";
		String deviceIndex1 = "CREATE INDEX device_idx1 ON yelo_device(device_id);\n";
		String deviceIndex2 = "CREATE INDEX device_idx2 ON yelo_device(last_activity,account);\n";

		// Because sid is UNIQUE ON CONFLICT REPLACE, inserting a call whose sid already exists
		// deletes the old row and inserts the new one under a fresh _id, and the insert still
		// reports success. SQLite treats NULL values as distinct, so calls without a sid never
		// replace each other.
		String call = "CREATE TABLE yelo_call (_id INTEGER PRIMARY KEY,call_id TEXT,account TEXT,type INTEGER,created INTEGER,name TEXT,internal INTEGER,read INTEGER,duration INTEGER,address TEXT,recording TEXT,credits REAL,sid TEXT UNIQUE ON CONFLICT REPLACE );\n";
		String callIndex1 = "CREATE INDEX call_idx1 ON yelo_call(call_id);\n";
		String callIndex2 = "CREATE INDEX call_idx2 ON yelo_call(created,account);\n";
		String callIndex3 = "CREATE INDEX call_idx3 ON yelo_call(address,account);\n";
		String callIndex4 = "CREATE INDEX call_idx4 ON yelo_call(address,name,account);\n";

		// read_date is declared TEXT, but getVoicemailItem reads it back with getLong, so the
		// cursor converts whatever is stored into a number on read.
		String voicemail = "CREATE TABLE yelo_voicemail (_id INTEGER PRIMARY KEY,voicemail_id TEXT,account TEXT,to_address TEXT,read INTEGER,created INTEGER,read_date TEXT,duration INTEGER,address TEXT,txt TEXT,recording TEXT );\n";
		String voicemailIndex1 = "CREATE INDEX voicemail_idx1 ON yelo_voicemail(voicemail_id);\n";
		String voicemailIndex2 = "CREATE INDEX voicemail_idx2 ON yelo_voicemail(created,account);\n";
		String voicemailIndex3 = "CREATE INDEX voicemail_idx3 ON yelo_voicemail(address,account);\n";

		String numbers = "CREATE TABLE yelo_number (_id INTEGER PRIMARY KEY,number_id TEXT,greeting TEXT,account TEXT,language TEXT,twilio_account TEXT,number TEXT,title TEXT,created INTEGER,caller_id INTEGER,voip INTEGER,renew INTEGER,credit_update INTEGER,is_default INTEGER );\n";
		String numberIndex1 = "CREATE INDEX number_idx1 ON yelo_number(number,account);\n";
		String numberIndex2 = "CREATE INDEX number_idx2 ON yelo_number(number_id);\n";

		String users = "CREATE TABLE yelo_user (_id INTEGER PRIMARY KEY,handle TEXT,number TEXT );\n";
		String usersIndex1 = "CREATE INDEX users_idx1 ON yelo_user(number);\n";
		String usersIndex2 = "CREATE INDEX users_idx2 ON yelo_user(handle);";

		// Each call passes one table's CREATE TABLE statement followed by its CREATE INDEX
		// statements as a single string.
		db.execSQL(device + deviceIndex1 + deviceIndex2);
		db.execSQL(call + callIndex1 + callIndex2 + callIndex3 + callIndex4);
		db.execSQL(voicemail + voicemailIndex1 + voicemailIndex2 + voicemailIndex3);
		db.execSQL(numbers + numberIndex1 + numberIndex2);
		db.execSQL(users + usersIndex1 + usersIndex2);

		// Reached only after every execSQL above succeeds; a failing statement throws before the
		// event is logged.
		events.logEvent("Create SQLite");
	}

	/**
	 * Reads the row at the cursor's current position, so the cursor must already be on a row.
	 * Every column named here must be in the query's result, or getColumnIndex returns -1 and the
	 * getter throws.
	 */
	private CallLogItem getCallLogEntry(Cursor cursor) {
		CallLogItem item = new CallLogItem();
		item.setDate(cursor.getLong(cursor.getColumnIndex("created")));
		item.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
		item.setAddress(cursor.getString(cursor.getColumnIndex("address")));
		item.setCallType(cursor.getInt(cursor.getColumnIndex("type")));
		item.setSid(cursor.getString(cursor.getColumnIndex("sid")));
		item.setYeloId(cursor.getString(cursor.getColumnIndex("call_id")));
		item.setCredits(cursor.getDouble(cursor.getColumnIndex("credits")));
		item.setName(cursor.getString(cursor.getColumnIndex("name")));
		// The stored read flag is the inverse of the item's unread value: read 1 gives unread 0,
		// and read 0 gives unread 1.
		item.setUnread(cursor.getInt(cursor.getColumnIndex("read")) > 0 ? 0 : 1);
		// Any nonzero stored value counts as internal.
		item.setInternal(cursor
				.getInt(cursor.getColumnIndex("internal")) > 0 ? true : false);
		item.setRecording(cursor.getString(cursor.getColumnIndex("recording")));
		item.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		return item;
	}

	/**
	 * The type column is declared INTEGER but is read with getString, which yields its text form;
	 * a stored 2, for example, becomes "2".
	 */
	private DeviceItem getDeviceItem(Cursor cursor) {
		DeviceItem item = new DeviceItem();
		item.setName(cursor.getString(cursor.getColumnIndex("name")));
		item.setBrand(cursor.getString(cursor.getColumnIndex("brand")));
		item.setDeviceId(cursor.getString(cursor.getColumnIndex("device_id")));
		item.setIp(cursor.getString(cursor.getColumnIndex("ip")));
		item.setModel(cursor.getString(cursor.getColumnIndex("model")));
		item.setType(cursor.getString(cursor.getColumnIndex("type")));
		item.setBlocked(cursor.getInt(cursor.getColumnIndex("blocked")) > 0);
		item.setHost(cursor.getInt(cursor.getColumnIndex("host")) > 0);
		item.setLastActivity(cursor.getLong(cursor
				.getColumnIndex("last_activity")));
		return item;
	}

	/**
	 * readNumbersFromDatabase's projection supplies every column read here; twilio_account is
	 * selected there but never mapped.
	 */
	private NumberItem getNumberItem(Cursor cursor) {
		NumberItem item = new NumberItem();
		item.setNumber(cursor.getString(cursor.getColumnIndex("number")));
		item.setCreated(cursor.getLong(cursor.getColumnIndex("created")));
		item.setNumberId(cursor.getString(cursor.getColumnIndex("number_id")));
		item.setDefaultNumber(cursor
				.getInt(cursor.getColumnIndex("is_default")) > 0);
		item.setCallerId(cursor.getInt(cursor.getColumnIndex("caller_id")) > 0);
		item.setVoip(cursor.getInt(cursor.getColumnIndex("voip")) > 0);
		item.setRenew(cursor.getInt(cursor.getColumnIndex("renew")) > 0);
		item.setCreditUpdate(cursor.getLong(cursor
				.getColumnIndex("credit_update")));
		item.setGreeting(cursor.getString(cursor.getColumnIndex("greeting")));
		item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
		item.setLanguage(cursor.getString(cursor.getColumnIndex("language")));
		item.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		return item;
	}

	/**
	 * Maps a voicemail row; the address column becomes the item's sender and to_address becomes
	 * its recipient.
	 */
	private VoicemailItem getVoicemailItem(Cursor cursor) {
		VoicemailItem item = new VoicemailItem();
		item.setDate(cursor.getLong(cursor.getColumnIndex("created")));
		item.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
		item.setReadDate(cursor.getLong(cursor.getColumnIndex("read_date")));
		item.setRead(cursor.getInt(cursor.getColumnIndex("read")) > 0);
		item.setFrom(cursor.getString(cursor.getColumnIndex("address")));
		item.setText(cursor.getString(cursor.getColumnIndex("txt")));
		item.setTo(cursor.getString(cursor.getColumnIndex("to_address")));
		item.setYeloId(cursor.getString(cursor.getColumnIndex("voicemail_id")));
		item.setRecording(cursor.getString(cursor.getColumnIndex("recording")));
		item.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		return item;
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "downgrading sqllite db to version " + oldVersion);
		events.logEvent("Downgrade SQLite");

		String call = "DROP TABLE IF EXISTS " + "yelo_call";
		String device = "DROP TABLE IF EXISTS " + "yelo_device";
		String number = "DROP TABLE IF EXISTS " + "yelo_number";
		String voicemail = "DROP TABLE IF EXISTS " + "yelo_voicemail";
		String users = "DROP TABLE IF EXISTS " + "yelo_user";

		db.execSQL(call);
		db.execSQL(device);
		db.execSQL(number);
		db.execSQL(voicemail);
		db.execSQL(users);
		// onCreate rebuilds the schema, and every cached row is gone afterwards.
		onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "upgrading sqllite db to version " + newVersion);
		events.logEvent("Upgrade SQLite");

		String call = "DROP TABLE IF EXISTS " + "yelo_call";
		String device = "DROP TABLE IF EXISTS " + "yelo_device";
		String number = "DROP TABLE IF EXISTS " + "yelo_number";
		String voicemail = "DROP TABLE IF EXISTS " + "yelo_voicemail";
		String users = "DROP TABLE IF EXISTS " + "yelo_user";

		db.execSQL(call);
		db.execSQL(device);
		db.execSQL(number);
		db.execSQL(voicemail);
		db.execSQL(users);
		onCreate(db);
	}

	/**
	 * SQLite's LIKE ignores ASCII case and treats % and _ in the id as wildcards, so one call can
	 * delete several rows. The result is true when at least one row was removed.
	 */
	public boolean deleteCallFromDatabase(CallLogItem call) {
		String table = "yelo_call";
		String whereClause = "call_id LIKE ?";
		String[] whereArgs = new String[] { call.getYeloId() };
		int rows = getWritableDatabase().delete(table, whereClause, whereArgs);

		if (rows > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Removes every user row whose handle matches, since yelo_user allows duplicate handles.
	 */
	public boolean deleteHandle(String handle) {

		Log.i(TAG, "deleteHandle: " + handle);
		String table = "yelo_user";
		String whereClause = "handle LIKE ?";
		String[] whereArgs = new String[] { handle };
		int rows = getWritableDatabase().delete(table, whereClause, whereArgs);

		if (rows > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Matches on voicemail_id with LIKE, so the ASCII case and wildcard rules apply as in
	 * deleteCallFromDatabase.
	 */
	public boolean deleteVoicemailFromDatabase(VoicemailItem voicemail) {

		String table = "yelo_voicemail";
		String whereClause = "voicemail_id LIKE ?";
		String[] whereArgs = new String[] { voicemail.getYeloId() };
		int rows = getWritableDatabase().delete(table, whereClause, whereArgs);

		// The listener is told after the delete even when no row matched.
		if (voicemailSQLiteListener != null) {
			voicemailSQLiteListener.voicemailDeleted(voicemail);
		}

		if (rows > 0) {
			return true;
		} else {
			return false;
		}
	}

	public CallLogItem getCallBySid(String callId) {

		CallLogItem item = null;
		// Despite the method name, callId is matched against call_id, not against the sid column.
		// The first matching row is returned.
		String query = "SELECT _id,call_id,type,created,name,internal,read,duration,address,credits,recording,sid FROM yelo_call WHERE call_id LIKE ?";
		Cursor cursor = null;
		try {
			cursor = getReadableDatabase().rawQuery(query,
					new String[] { callId });
			cursor.moveToFirst();

			// moveToFirst on an empty result leaves the cursor after the last row, so this check
			// detects "no match". The early return still runs the finally block, which closes the
			// cursor.
			if (cursor.isAfterLast()) {
				return null;
			}
			
			item = getCallLogEntry(cursor);

		} catch (Exception e) {
			// On error the method returns null, the same as for no match, so callers cannot tell
			// the two apart.
			Log.e(TAG, "Error reading call from database " + callId, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return item;
	}

	/**
	 * Without an ORDER BY and with no unique constraint on number, duplicate rows make the
	 * returned handle whichever row SQLite yields first.
	 */
	public String getHandleByNumber(String number) {

		String handle = null;

		String query = "SELECT * FROM yelo_user WHERE number LIKE ?";
		Cursor cursor = null;

		try {

			// SELECT from database
			cursor = getReadableDatabase().rawQuery(query,
					new String[] { number });
			cursor.moveToFirst();

			if (cursor.isAfterLast()) {
				return null;
			}

			handle = cursor.getString(cursor.getColumnIndex("handle"));

		} catch (Exception e) {
			Log.e(TAG, "Error reading handle from database " + number, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return handle;
	}

	/**
	 * This is the reverse of getHandleByNumber, with the same first-row rule for duplicate
	 * handles.
	 */
	public String getNumberByHandle(String handle) {

		String number = null;

		String query = "SELECT * FROM yelo_user WHERE handle LIKE ?";
		Cursor cursor = null;

		try {

			// SELECT from database
			cursor = getReadableDatabase().rawQuery(query,
					new String[] { handle });
			cursor.moveToFirst();

			if (cursor.isAfterLast()) {
				return null;
			}

			number = cursor.getString(cursor.getColumnIndex("number"));

		} catch (Exception e) {
			Log.e(TAG, "Error reading number from database " + handle, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return number;
	}

	/**
	 * Looks up by voicemail_id and follows the same first-row, null-on-error pattern as
	 * getCallBySid.
	 */
	public VoicemailItem getVoicemailBySid(String sid) {

		VoicemailItem item = null;
		String query = "SELECT * FROM yelo_voicemail WHERE voicemail_id LIKE ?";
		Cursor cursor = null;
		try {
			cursor = getReadableDatabase().rawQuery(query,
					new String[] { sid });
			cursor.moveToFirst();

			if (cursor.isAfterLast()) {
				return null;
			}

			item = getVoicemailItem(cursor);

		} catch (Exception e) {
			Log.e(TAG, "Error reading call from database " + sid, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return item;
	}

	/**
	 * SQLiteDatabase.insert returns -1 instead of throwing on a constraint failure, so success
	 * means a rowid above 0, and that rowid is copied back onto the item. Only this insert catches
	 * exceptions; the other insert methods let them propagate.
	 */
	public boolean insertCallToDatabase(CallLogItem call) {

		ContentValues values = new ContentValues();
		long id;
		values.put("call_id", call.getYeloId());
		values.put("created", call.getDate());
		values.put("duration", call.getDuration());
		values.put("address", call.getAddress());
		values.put("type", call.getCallType());
		values.put("internal", call.isInternal() ? 1 : 0);
		values.put("name", call.getName());
		values.put("sid", call.getSid());
		values.put("credits", call.getCredits());
		// This is the inverse of the mapping in getCallLogEntry; an item with unread 3, for
		// example, is stored as read 0 and comes back as unread 1.
		values.put("read", call.getUnread() > 0 ? 0 : 1);
		values.put("recording", call.getRecording());
		// The account column is what queryCallsFromDatabase and the readCallsFromDatabase methods
		// filter on.
		values.put("account", Utils.getAccountId(context));

		try {
			SQLiteDatabase db = getWritableDatabase();
			id = db.insert("yelo_call", null, values);

			if (id > 0) {
				call.setId(id);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error adding call", e);
			return false;
		}

		if (id > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * device_id has no unique constraint, so inserting the same device twice yields two rows.
	 */
	public boolean insertDeviceToDatabase(DeviceItem device) {

		ContentValues values = new ContentValues();
		long id;

		values.put("device_id", device.getDeviceId());
		values.put("blocked", device.getBlocked() ? 1 : 0);
		values.put("host", device.isHost() ? 1 : 0);
		values.put("brand", device.getBrand());
		values.put("ip", device.getIp());
		values.put("last_activity", device.getLastActivity());
		values.put("name", device.getName());
		values.put("type", device.getType());
		values.put("model", device.getModel());
		values.put("account", Utils.getAccountId(context));

		id = getWritableDatabase().insert("yelo_device", null, values);
		if (id > 0) {
			device.setId(id);
		}

		if (id > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * No account value is written here; updateNumberToDatabase sets it later, and
	 * readNumbersFromDatabase does not filter by account.
	 */
	public boolean insertNumberToDatabase(NumberItem number) {

		ContentValues values = new ContentValues();
		long id;

		values.put("number", number.getNumber());
		values.put("created", number.getCreated());
		values.put("number_id", number.getNumberId());
		values.put("is_default", number.isDefaultNumber() ? 1 : 0);
		values.put("caller_id", number.isCallerId() ? 1 : 0);
		values.put("voip", number.isVoip() ? 1 : 0);
		values.put("renew", number.isRenew() ? 1 : 0);
		// When the item has no credit update, the key is left out and the column stays NULL.
		if (number.getCreditUpdate() != null) {
			values.put("credit_update", number.getCreditUpdate());
		}
		values.put("greeting", number.getGreeting());
		values.put("language", number.getLanguage());
		values.put("title", number.getTitle());

		id = getWritableDatabase().insert("yelo_number", null, values);
		if (id > 0) {
			number.setId(id);
		}

		if (id > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Neither column is unique, so repeated inserts create duplicate pairs that the lookups
	 * resolve by first row.
	 */
	public boolean insertUserToDatabase(String number, String handle) {

		ContentValues values = new ContentValues();
		long id;
		values.put("number", number);
		values.put("handle", handle);

		SQLiteDatabase db = getWritableDatabase();
		id = db.insert("yelo_user", null, values);

		if (id > 0) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * The listener is notified only after a successful insert, once the item carries its new _id.
	 */
	public boolean insertVoicemailToDatabase(VoicemailItem voicemail) {

		ContentValues values = new ContentValues();
		long id;
		values.put("voicemail_id", voicemail.getYeloId());
		values.put("created", voicemail.getDate());
		values.put("to_address", voicemail.getTo());
		values.put("duration", voicemail.getDuration());
		// Boolean.TRUE.equals treats a null read value as unread and stores 0.
		values.put("read", Boolean.TRUE.equals(voicemail.getRead()) ? 1 : 0);
		values.put("read_date", voicemail.getReadDate());
		values.put("address", voicemail.getFrom());
		values.put("txt", voicemail.getText());
		values.put("recording", voicemail.getRecording());
		values.put("account", Utils.getAccountId(context));

		SQLiteDatabase db = getWritableDatabase();
		id = db.insert("yelo_voicemail", null, values);

		if (id > 0) {
			voicemail.setId(id);

			if (voicemailSQLiteListener != null) {
				voicemailSQLiteListener.voicemailAdded(voicemail);
			}
		}

		if (id > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Performs a substring search over name and address. A query of "55", for example, becomes
	 * "%55%" and matches any call whose name or address contains 55. A null query becomes the
	 * literal text "%null%".
	 */
	public List<CallLogItem> queryCallsFromDatabase(String query) {

		List<CallLogItem> callList = new ArrayList<CallLogItem>();
		Cursor cursor = null;

		if (Utils.getAccountId(context) == null) {
			return callList;
		}

		try {
			String sql = "SELECT * FROM yelo_call WHERE (name LIKE ? or address LIKE ?) AND account LIKE ?";
			// SELECT query from database
			cursor = getReadableDatabase().rawQuery(
					sql,
					new String[] { "%" + query + "%", "%" + query + "%",
							Utils.getAccountId(context) });
			cursor.moveToFirst();

			// Each loop step maps the current row, then advances; the loop ends when moveToNext
			// passes the last row.
			while (!cursor.isAfterLast()) {
				callList.add(getCallLogEntry(cursor));
				cursor.moveToNext();
			}

		} catch (Exception e) {
			// Rows mapped before an exception are still returned, so a failure can yield a partial
			// list.
			Log.e(TAG, "Error reading voicemails from database", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return callList;
	}

	/**
	 * Returns up to limit calls strictly older than before, newest first. Passing the smallest
	 * created value of one page as the next before continues the walk, but other calls with
	 * exactly that timestamp are skipped because the comparison is strict.
	 */
	public List<CallLogItem> readCallsFromDatabaseBefore(long before, int limit) {

		List<CallLogItem> callList = new ArrayList<CallLogItem>();
		Cursor cursor = null;

		if (Utils.getAccountId(context) == null) {
			return callList;
		}

		try {
			// limit is an int appended to the SQL text; in SQLite a negative LIMIT means no limit.
			// before is bound as text, and the INTEGER affinity of created makes SQLite compare it
			// as a number.
			String sql = "SELECT * FROM yelo_call WHERE created < ? AND account LIKE ? ORDER BY created DESC LIMIT "
					+ limit;
			// SELECT query from database
			cursor = getReadableDatabase().rawQuery(sql,
					new String[] { String.valueOf(before),
							Utils.getAccountId(context) });
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				callList.add(getCallLogEntry(cursor));
				cursor.moveToNext();
			}

		} catch (Exception e) {
			Log.e(TAG, "Error reading calls from database after " + before, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return callList;
	}

	/**
	 * Rows are sorted newest first before LIMIT applies, so when more than limit calls follow
	 * since, the ones nearest since are dropped. For example, with since 100, limit 2 and calls at
	 * 101, 102 and 103, the result is 103 and then 102.
	 */
	public List<CallLogItem> readCallsFromDatabaseSince(long since, int limit) {

		List<CallLogItem> callList = new ArrayList<CallLogItem>();
		Cursor cursor = null;

		if (Utils.getAccountId(context) == null) {
			return callList;
		}

		try {
			String sql = "SELECT * FROM yelo_call WHERE created > ? AND account LIKE ? ORDER BY created DESC LIMIT "
					+ limit;
			// SELECT query from database
			cursor = getReadableDatabase().rawQuery(sql,
					new String[] { String.valueOf(since),
							Utils.getAccountId(context) });
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				callList.add(getCallLogEntry(cursor));
				cursor.moveToNext();
			}

		} catch (Exception e) {
			Log.e(TAG, "Error reading call from database since " + since, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return callList;
	}

	/**
	 * Uses the query builder with the account as a bound argument and orders the most recently
	 * active devices first.
	 */
	public List<DeviceItem> readDevicesFromDatabase() {

		List<DeviceItem> devices = new ArrayList<DeviceItem>();
		Cursor cursor = null;
		String[] projection = new String[] { "_id", "blocked",
				"last_activity", "brand", "model", "device_id", "ip", "host",
				"name", "type" };
		
		if (Utils.getAccountId(context) == null) {
			return devices;
		}

		try {
			// SELECT query from database
			cursor = getReadableDatabase().query("yelo_device", projection,
					"account LIKE ?", new String[] { Utils.getAccountId(context) },
					null, null, "last_activity DESC");

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				devices.add(getDeviceItem(cursor));
				cursor.moveToNext();
			}

		} catch (Exception e) {
			Log.e(TAG, "Error reading devices from database", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return devices;
	}

	/**
	 * The account id only has to be non-null here; the query has no account filter, so numbers
	 * stored under any account, or none, are returned, newest created first.
	 */
	public List<NumberItem> readNumbersFromDatabase() {

		List<NumberItem> numbers = new ArrayList<NumberItem>();
		Cursor cursor = null;
		String[] projection = new String[] { "_id", "number_id", "created",
				"number", "title", "language", "twilio_account", "is_default",
				"caller_id", "voip", "renew", "credit_update", "greeting" };
		
		if (Utils.getAccountId(context) == null) {
			return numbers;
		}

		try {
			// SELECT query from database
			cursor = getReadableDatabase().query("yelo_number", projection,
					null, null, null, null, "created DESC");

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				numbers.add(getNumberItem(cursor));
				cursor.moveToNext();
			}

		} catch (Exception e) {
			Log.e(TAG, "Error reading devices from database", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return numbers;
	}

	/**
	 * Returns every voicemail for the current account, newest first.
	 */
	public List<VoicemailItem> readVoicemailsFromDatabase() {

		List<VoicemailItem> voicemailList = new ArrayList<VoicemailItem>();
		Cursor cursor = null;
		
		if (Utils.getAccountId(context) == null) {
			return voicemailList;
		}

		try {
			String query = "SELECT * FROM yelo_voicemail WHERE account LIKE ? ORDER BY created DESC";
			// SELECT query from database
			cursor = getReadableDatabase().rawQuery(query,
					new String[] { Utils.getAccountId(context) });
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				voicemailList.add(getVoicemailItem(cursor));
				cursor.moveToNext();
			}

		} catch (Exception e) {
			Log.e(TAG, "Error reading voicemails from database", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return voicemailList;
	}

	/**
	 * Passing null stops all voicemail notifications.
	 */
	public void setVoicemailSQLiteListener(
			GalmeVanVoicemailSQLiteListener listener) {
		this.voicemailSQLiteListener = listener;
	}

	/**
	 * Matches rows by number_id with LIKE and writes the current account id, so the matched rows
	 * are scoped to the current account from then on. When the item has no credit update, the
	 * stored credit_update is kept. The result is true when at least one row changed.
	 */
	public boolean updateNumberToDatabase(NumberItem number) {

		ContentValues values = new ContentValues();
		int rows;

		values.put("number", number.getNumber());
		values.put("created", number.getCreated());
		values.put("greeting", number.getGreeting());
		values.put("title", number.getTitle());
		values.put("language", number.getLanguage());
		values.put("is_default", number.isDefaultNumber() ? 1 : 0);
		values.put("caller_id", number.isCallerId() ? 1 : 0);
		values.put("voip", number.isVoip() ? 1 : 0);
		values.put("account", Utils.getAccountId(context));
		values.put("renew", number.isRenew() ? 1 : 0);
		if (number.getCreditUpdate() != null) {
			values.put("credit_update", number.getCreditUpdate());
		}

		rows = getWritableDatabase().update("yelo_number", values,
				"number_id LIKE ?", new String[] { number.getNumberId() });

		if (rows > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * to_address is not written, so it keeps the value from the insert. voicemail_id is rewritten
	 * with the same id that the WHERE clause matches on.
	 */
	public boolean updateVoicemailToDatabase(VoicemailItem voicemail) {

		ContentValues values = new ContentValues();
		int rows;
		values.put("voicemail_id", voicemail.getYeloId());
		values.put("created", voicemail.getDate());
		values.put("txt", voicemail.getText());
		values.put("duration", voicemail.getDuration());
		values.put("read", Boolean.TRUE.equals(voicemail.getRead()) ? 1 : 0);
		values.put("read_date", voicemail.getReadDate());
		values.put("address", voicemail.getFrom());
		values.put("recording", voicemail.getRecording());
		values.put("account", Utils.getAccountId(context));

		rows = getWritableDatabase().update("yelo_voicemail", values,
				"voicemail_id LIKE ?", new String[] { voicemail.getYeloId() });

		// The listener is told even when no row matched, so it can fire for a voicemail that is
		// not stored.
		if (voicemailSQLiteListener != null) {
			voicemailSQLiteListener.voicemailUpdated(voicemail);
		}

		if (rows > 0) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * This works like the two-argument readCallsFromDatabaseBefore, restricted to calls whose
	 * address matches with LIKE: an exact match that ignores ASCII case unless the address
	 * contains % or _.
	 */
	public List<CallLogItem> readCallsFromDatabaseBefore(String address,
			long before, int limit) {

		List<CallLogItem> callList = new ArrayList<CallLogItem>();
		Cursor cursor = null;
		if (Utils.getAccountId(context) == null) {
			return callList;
		}

		try {
			String query = "SELECT * FROM yelo_call WHERE created < ? AND account LIKE ? AND address LIKE ? ORDER BY created DESC LIMIT "
					+ limit;
			// SELECT query from database
			cursor = getReadableDatabase().rawQuery(
					query,
					new String[] { String.valueOf(before),
							Utils.getAccountId(context), address });
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				callList.add(getCallLogEntry(cursor));
				cursor.moveToNext();
			}

		} catch (Exception e) {
			Log.e(TAG, "Error reading calls from database after " + before, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return callList;
	}

	public List<CallLogItem> readCallsFromDatabaseSince(String address,
			long since, int limit) {

		List<CallLogItem> callList = new ArrayList<CallLogItem>();
		Cursor cursor = null;
		if (Utils.getAccountId(context) == null) {
			return callList;
		}

		try {
			// The placeholders here come in the order account, address, created, and the arguments
			// below follow that order. String.valueOf turns a null address into the text "null".
			String query = "SELECT * FROM yelo_call WHERE account LIKE ? AND address LIKE ? AND created > ? ORDER BY created DESC LIMIT "
					+ limit;
			// SELECT query from database
			cursor = getReadableDatabase().rawQuery(
					query,
					new String[] { Utils.getAccountId(context), String.valueOf(address),
							String.valueOf(since) });

			// A fresh cursor starts before the first row, so moveToNext both moves onto the first
			// row and ends the loop once the rows run out.
			while (cursor.moveToNext()) {
				callList.add(getCallLogEntry(cursor));
			}

		} catch (Exception e) {
			Log.e(TAG, "Error reading call from database since " + since, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return callList;
	}

	/**
	 * Returns the current account's voicemails from one address, newest first; address matches
	 * with LIKE, as in the per-address call readers.
	 */
	public List<VoicemailItem> readVoicemailsFromDatabase(String address) {

		List<VoicemailItem> voicemailList = new ArrayList<VoicemailItem>();
		Cursor cursor = null;
		if (Utils.getAccountId(context) == null) {
			return voicemailList;
		}

		try {
			String query = "SELECT * FROM yelo_voicemail WHERE (account LIKE ? AND address LIKE ?) ORDER BY created DESC";
			// SELECT query from database
			cursor = getReadableDatabase().rawQuery(query,
					new String[] { Utils.getAccountId(context), address });
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				voicemailList.add(getVoicemailItem(cursor));
				cursor.moveToNext();
			}

		} catch (Exception e) {
			Log.e(TAG, "Error reading voicemails from database", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return voicemailList;

	}
}
