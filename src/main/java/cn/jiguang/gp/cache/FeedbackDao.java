/*
 * Keeps feedback records in the feedback table of vpn.db, addressed by caseid rather than by the
 * table's own id. Whole-list replacement, single insert, delete by case and the unread-flag update
 * each run in their own transaction on a freshly opened handle and report failure as false.
 * loadAll reads all rows back.
 */
package cn.jiguang.gp.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import cn.jiguang.gp.model.Feedback;

public class FeedbackDao extends VpnDatabaseHelper {

	public Context context;

	public FeedbackDao(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * A null item gives empty values, and id is not set, so SQLite assigns it.
	 */
	private ContentValues toContentValues(Feedback item) {
		ContentValues values = new ContentValues();
		if (item != null) {
			values.put("caseid", item.getCaseId());
			values.put("creationdate", item.getCreationDate());
			values.put("title", item.getTitle());
			values.put("unread", item.getUnread());
		}
		return values;
	}

	/**
	 * Errors are swallowed and the rows read before them are returned. Null caseid or unread
	 * columns come back as 0.
	 */
	public ArrayList<Feedback> loadAll() {
		ArrayList<Feedback> list = new ArrayList<Feedback>();
		// 数据库
		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = this.getReadableDatabase();
			cursor = database.query(true, "feedback", null, null, null, null,
					null, null, null);
			if (cursor.moveToFirst()) {
				do {
					Feedback feedback = new Feedback();
					feedback.setCaseId(cursor.getInt(cursor.getColumnIndex("caseid")));
					feedback.setCreationDate(cursor.getString(cursor.getColumnIndex("creationdate")));
					feedback.setTitle(cursor.getString(cursor.getColumnIndex("title")));
					feedback.setUnread(cursor.getInt(cursor.getColumnIndex("unread")));
					list.add(feedback);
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

	// 按 caseid 删除
	public boolean deleteByCaseId(int caseid) {
		SQLiteDatabase database = null;
		try {
			database = this.getWritableDatabase();
			database.beginTransaction();
			database.execSQL("delete from feedback where caseid=" + caseid);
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

	// 更新未读标记
	public boolean updateUnread(int caseid, int unread) {
		SQLiteDatabase database = null;
		try {
			database = this.getWritableDatabase();
			database.beginTransaction();
			database.execSQL("update feedback set unread=" + unread
					+ " where caseid=" + caseid);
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

	/**
	 * Adds one row without checking for an existing caseid, so repeated inserts leave duplicates.
	 * A rejected row makes insert return -1 rather than throw, and this method still reports true.
	 */
	public boolean insert(Feedback feedback) {
		SQLiteDatabase database = null;
		try {
			database = this.getWritableDatabase();
			database.beginTransaction();
			database.insert("feedback", null, toContentValues(feedback));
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

	/**
	 * Delete and inserts run in one transaction. Any exception returns false, and the finally
	 * block ends the transaction uncommitted, so the previous rows stay.
	 */
	public boolean replaceAll(ArrayList<Feedback> list) {
		SQLiteDatabase database = null;
		try {
			database = this.getWritableDatabase();
			database.beginTransaction();
			// 全删并新增
			database.execSQL("delete from feedback");
			for (Feedback item : list) {
				// 新增
				database.insert("feedback", null, toContentValues(item));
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
