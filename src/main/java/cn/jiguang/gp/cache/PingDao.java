/*
 * Stores ping measurements in the ping table of vpn.db. Each address is encrypted through
 * AddressCipher on write and decrypted on read, under a key built from keyPrefix and keySuffix.
 * replaceAll swaps the whole table in one transaction, and loadAll rebuilds Ping objects. Both key
 * fields must keep their values, or addresses written earlier are read back with a different key.
 */
package cn.jiguang.gp.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;

import cn.jiguang.gp.model.Ping;
import cn.jiguang.gp.core.AddressCipher;

public class PingDao extends VpnDatabaseHelper {

	public Context context;

	public PingDao(Context context) {
		super(context);
		this.context = context;
	}

	private String keyPrefix = "License";
	private String keySuffix = "Copyright";

	/**
	 * creationdate is stamped with the current time in milliseconds rather than taken from the
	 * item. If encryption throws, addr is left out and the row is stored with a null address.
	 */
	private ContentValues toContentValues(Ping item) {
		ContentValues values = new ContentValues();
		if (item != null) {
			values.put("groupid", item.getGroupId());
			try {
				values.put("addr", AddressCipher.encrypt(keyPrefix + keySuffix, item.getIp()));
			} catch (Exception e) {
			}
			values.put("creationdate", new Date().getTime());
			values.put("type", item.getType());
			values.put("min", item.getMin());
			values.put("avg", item.getAvg());
			values.put("max", item.getMax());
			values.put("loss", item.getLoss());
			values.put("port", item.getPort());
			values.put("dialup", item.getDialup());
		}
		return values;
	}

	/**
	 * A failed decrypt leaves only that ping's ip unset, and the row is still added. creationdate
	 * comes back as the decimal string of the stored milliseconds.
	 */
	public ArrayList<Ping> loadAll() {
		ArrayList<Ping> list = new ArrayList<Ping>();
		// 数据库
		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = this.getReadableDatabase();
			cursor = database
					.query(true, "ping", null, null, null, null, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					Ping ping = new Ping();
					ping.setGroupId(cursor.getInt(cursor.getColumnIndex("groupid")));
					try {
						String addrString = cursor.getString(cursor.getColumnIndex("addr"));
						ping.setIp(AddressCipher.decrypt(keyPrefix + keySuffix,
								addrString));
					} catch (Exception e) {
						
					}
					ping.setCreationDate(cursor.getString(cursor.getColumnIndex("creationdate")));
					ping.setType(cursor.getInt(cursor.getColumnIndex("type")));
					ping.setMin(cursor.getInt(cursor.getColumnIndex("min")));
					ping.setAvg(cursor.getInt(cursor.getColumnIndex("avg")));
					ping.setMax(cursor.getInt(cursor.getColumnIndex("max")));
					ping.setLoss(cursor.getString(cursor.getColumnIndex("loss")));
					ping.setPort(cursor.getString(cursor.getColumnIndex("port")));
					ping.setDialup(cursor.getInt(cursor.getColumnIndex("dialup")));
					list.add(ping);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				try {
					cursor.close();
				} catch (Exception e) {
				}
			if (database != null)
				try {
					database.close();
				} catch (Exception e) {
				}
		}

		return list;
	}

	/**
	 * Delete and inserts either commit together or are rolled back when an exception makes the
	 * method return false, and the table keeps its old rows.
	 */
	public boolean replaceAll(ArrayList<Ping> list) {
		SQLiteDatabase database = null;
		try {
			database = this.getWritableDatabase();
			database.beginTransaction();
			// 全删并新增
			database.execSQL("delete from ping");
			for (Ping item : list) {
				// 新增
				database.insert("ping", null, toContentValues(item));
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			return false;
		} finally {
			if (database != null && database.isOpen()) {
				database.endTransaction();
				database.close();
			}
		}
		return true;
	}
}
