package com.welvelia.android.homescope.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.welvelia.android.drawing.LogUtils;
import com.welvelia.android.resources.BitmapAndSqlHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens "Main.db" at schema version 23. onCreate builds the tables from schema.sql.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {

	private static final Logger log = LoggerFactory.getLogger(DatabaseHelper.class);

	/**
	 * Constructeur
	 * 
	 * @param context
	 *            context de l'application
	 */
	public DatabaseHelper(Context context) {
		super(context, "Main.db", null, 23);
		this.context = context;
	}

	/** Context de l'application */
	private final Context context;

	@Override
	public void onCreate(SQLiteDatabase db) {
		BitmapAndSqlHelper.executeSqlScript(context, db, "db/schema.sql");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change runs drop.sql and then rebuilds the schema. All stored cameras,
		// history, images and recipients are lost on upgrade.
		BitmapAndSqlHelper.executeSqlScript(context, db, "db/drop.sql");
		onCreate(db);

	}

	/**
	 * bindString does not accept null, so a null value is bound as SQL NULL instead.
	 */
	protected static void bindNullableString(SQLiteStatement sqLiteStatement, int position, String value) {
		if (value != null) {
			sqLiteStatement.bindString(position, value);

		} else {
			sqLiteStatement.bindNull(position);
		}

	}

	@Override
	public void onOpen(SQLiteDatabase db) {

	}

	/**
	 * Demarre une transaction SQLite, pourra etre validée par un commitTransaction ulterieur
	 */
	public void beginTransaction() {
		// Transactions are per thread. The transaction must be ended later on the same thread.
		getWritableDatabase().beginTransaction();
	}

	/**
	 * Runs work in one transaction on this thread: committed when work returns, ended and rolled
	 * back when it throws.
	 */
	public void runInTransaction(Runnable work) {
		beginTransaction();
		final SQLiteDatabase database = getWritableDatabase();
		try {
			work.run();
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/** Valide et termine la transaction en cours */
	public void commitTransaction() {
		final SQLiteDatabase database = getWritableDatabase();
		// Marking the transaction successful before ending it is what keeps the changes. Ending it
		// without this call rolls them back.
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/**
	 * Close current db
	 */
	@Override
	public void close() {
		// A transaction still open here is ended without being marked successful, so its changes
		// are rolled back.
		SQLiteDatabase db = getWritableDatabase();
		if (db.isOpen()) {
			if (db.inTransaction()) {
				LogUtils.logDebug(log, "Transaction on going => closing");
				db.endTransaction();
			}
			if (db.isDbLockedByCurrentThread()) {
				LogUtils.logDebug(log, "Current thread is locking DB");
			}
			db.close();
		}
		super.close();
	}

	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

}
