/*
 * Opens vpn.db at schema version 6 and creates its three cache tables. The three DAOs each extend
 * this class, so they share one file and one schema.
 */
package cn.jiguang.gp.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VpnDatabaseHelper extends SQLiteOpenHelper {
	// 版本
	private static final int DB_VERSION = 6;
	// 数据库名
	private static final String DB_NAME = "vpn.db";

	public VpnDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Each table gets its own autoincrement key, so the stored item ids and case ids may
		// repeat.
		db.execSQL("CREATE TABLE IF NOT EXISTS contentdetail (localid INTEGER PRIMARY KEY AUTOINCREMENT,id INTEGER,title TEXT,summary TEXT,picurl TEXT,weburl TEXT,creationdate TEXT,type INTEGER,playtimes INTEGER,source TEXT )");

		db.execSQL("CREATE TABLE IF NOT EXISTS feedback (id INTEGER PRIMARY KEY AUTOINCREMENT,caseid INTEGER,creationdate TIMESTAMP,title TEXT,unread INTEGER )");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS ping (id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"groupid INTEGER,addr TEXT,creationdate TIMESTAMP,type INTEGER,min INTEGER,avg INTEGER,max INTEGER," +
				"loss TEXT,port TEXT,dialup INTEGER )");
	}

	/**
	 * Any version change drops all three tables and recreates them empty, so the cached content,
	 * feedback and pings are discarded.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + "contentdetail");
		db.execSQL("DROP TABLE IF EXISTS " + "feedback");
		db.execSQL("DROP TABLE IF EXISTS " + "ping");
		onCreate(db);
	}

}
