/*
 * Stores lap and total time lists in SQLite, one row per (mode, time) pair, with each list
 * serialized by Hprose into a blob. open must be called before any other method, because it
 * creates the helper and the writable database they use; close releases them. replace updates or
 * inserts after checking with query, and query decodes both blobs back into long arrays.
 */
package org.brasazo.stopwatch;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import hprose.io.HproseFormatter;

import java.util.ArrayList;

public class DbAdapter
{
	private final static String DATABASE_NAME = "iqtest.db";
	private final static String DATABASE_TABLE = "iqtest";
	private final static int DATABASE_VERSION = 1;
	private final static String DATABASE_CREATE = "create table " + DATABASE_TABLE +
		"( _id INTEGER PRIMARY KEY, mode INTEGER, time LONG, laptimes BLOB," +
		" totaltimes BLOB " +
		");";

	/**
	 * Creates the table on first open. On a version change it drops the table and recreates it,
	 * discarding all stored rows.
	 */
	private static class DbHelper extends SQLiteOpenHelper
	{
		public DbHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(DATABASE_CREATE);
		}

		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db);
		}
	}

	private Context context = null;
	private DbHelper dbHelper;
	private SQLiteDatabase db;
	private final static String[] columns = {
		"_id",
		"mode",
		"time",
		"laptimes",
		"totaltimes"
	};

	public DbAdapter(Context context)
	{
		this.context = context;
	}

	/**
	 * Returns this so that construction and opening can be chained.
	 */
	public DbAdapter open() throws SQLException
	{
		dbHelper = new DbHelper(context);
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close()
	{
		dbHelper.close();
	}

	public void replace(int mode, long time, ArrayList<Long> lapTimes, ArrayList<Long> totalTimes)
	{
		try
		{
			ContentValues values = new ContentValues();
			// Both lists are serialized up front because update and insert use the same blob
			// values.
			values.put("laptimes", HproseFormatter.serialize(lapTimes).toArray());
			values.put("totaltimes", HproseFormatter.serialize(totalTimes).toArray());
			long[][] result = query(mode, time);
			// query returns null both when no row matches and when reading fails, so either case
			// inserts a new row with mode and time added.
			if(result != null)
			{
				db.update(DATABASE_TABLE, values, "mode=? AND time=?", new String[] { String.valueOf(mode), String.valueOf(time) });
			}
			else
			{
				values.put("mode", mode);
				values.put("time", time);
				db.insert(DATABASE_TABLE, null, values);
			}
		}
		catch(Exception e)
		{
			Log.e("StopWatch", e.toString());
		}
	}

	/**
	 * Returns {lapTimes, totalTimes} from the first matching row, or null if there is no match or
	 * decoding throws. The cursor is closed in every case.
	 */
	public long[][] query(int mode, long time)
	{
		long[][] result = null;
		Cursor cursor = null;
		try
		{
			cursor = db.query(DATABASE_TABLE, columns, "mode=? AND time=?",
				new String[] { String.valueOf(mode), String.valueOf(time) }, null, null, null);
			if(cursor != null && cursor.moveToFirst())
			{
				result = new long[2][];
				byte[] laptimes = cursor.getBlob(cursor.getColumnIndex("laptimes"));
				byte[] totaltimes = cursor.getBlob(cursor.getColumnIndex("totaltimes"));
				result[0] = HproseFormatter.unserialize(laptimes, long[].class);
				result[1] = HproseFormatter.unserialize(totaltimes, long[].class);
			}
		}
		catch(Exception e)
		{
			Log.e("StopWatch", e.toString());
			result = null;
		}
		finally
		{
			if(cursor != null)
			{
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor list(int mode)
	{
		return db.query(DATABASE_TABLE, columns, "mode=?", new String[] { String.valueOf(mode) }, null, null, null);
	}

	public void delete(int mode, long time)
	{
		// Removes every row that matches both mode and time.
		db.delete(DATABASE_TABLE, "mode=? AND time=?", new String[] { String.valueOf(mode), String.valueOf(time) });
	}
}
