/*
 * Caches a list of ContentItem records in the contentdetail table of the shared vpn.db database.
 * replaceAll wipes the table and inserts the given items in one transaction, and loadAll reads
 * every row back into new ContentItem objects. Each call opens and closes its own database handle,
 * so the calls need no particular order.
 */
package cn.jiguang.gp.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import cn.jiguang.gp.model.ContentItem;

public class ContentDetailDao extends VpnDatabaseHelper {

	public Context context;

	public ContentDetailDao(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Maps an item's fields to columns. A null item yields empty values, and the table's localid
	 * key is left for SQLite to assign.
	 */
	private ContentValues toContentValues(ContentItem item) {
		ContentValues values = new ContentValues();
		if (item != null) {
			values.put("id", item.getId());
			values.put("title", item.getTitle());
			values.put("summary", item.getSummary());
			values.put("picurl", item.getPicUrl());
			values.put("weburl", item.getWebUrl());
			values.put("creationdate", item.getPublishTime());
			values.put("type", item.getType());
			values.put("playtimes", item.getPlayTimes());
			values.put("source", item.getSource());
		}
		return values;
	}

	/**
	 * Any failure while reading is swallowed, so the result holds the rows read before it, or is
	 * empty. The distinct flag has no effect here because every row carries its unique localid.
	 */
	public ArrayList<ContentItem> loadAll() {
		ArrayList<ContentItem> list = new ArrayList<ContentItem>();
		context.getSharedPreferences("account", 0);
		// 数据库
		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = this.getReadableDatabase();
			cursor = database.query(true, "contentdetail", null, null, null,
					null, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					ContentItem item = new ContentItem();
					item.setId(cursor.getInt(cursor.getColumnIndex("id")));
					item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
					item.setSummary(cursor.getString(cursor.getColumnIndex("summary")));
					item.setPicUrl(cursor.getString(cursor.getColumnIndex("picurl")));
					item.setWebUrl(cursor.getString(cursor.getColumnIndex("weburl")));
					item.setPublishTime(cursor.getString(cursor.getColumnIndex("creationdate")));
					item.setType(cursor.getInt(cursor.getColumnIndex("type")));
					item.setPlayTimes(cursor.getInt(cursor.getColumnIndex("playtimes")));
					item.setSource(cursor.getString(cursor.getColumnIndex("source")));
					list.add(item);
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
	 * Delete and inserts share one transaction, so if anything throws, the method returns false
	 * and endTransaction rolls back, leaving the old rows in place; a null list fails this way. A
	 * row that insert rejects returns -1 instead of throwing, so the rest still commit.
	 */
	public boolean replaceAll(ArrayList<ContentItem> list) {
		SQLiteDatabase database = null;
		try {
			database = this.getWritableDatabase();
			database.beginTransaction();
			// 全删并新增
			database.execSQL("delete from contentdetail");
			for (ContentItem item : list) {
				// 新增
				database.insert("contentdetail", null, toContentValues(item));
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
