/*
 * Stores download records in a SQLite table downlist and a second table filelist, both created in
 * onCreate and dropped and recreated on any version change. saveDownload writes a row keyed by
 * downId, checking exists first and then running UPDATE or INSERT, while the update methods
 * rewrite only the state and progress columns of the matching downId. getDownloads and
 * hasPendingDownload read columns by position, so their indexes depend on the column order in the
 * downlist CREATE statement. clearFileList empties filelist and then asks App to reload the file
 * list.
 */
package app.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.lorlarix.bmm823.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadDatabase extends SQLiteOpenHelper {
	
	public DownloadDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	public void removeDownload(String id) {
		SQLiteDatabase db = getWritableDatabase();
		// The id "all" deletes every row, and any other id deletes only the rows whose downId
		// matches it.
		if(id.equals("all"))
		db.execSQL("DELETE FROM downlist");
		else db.execSQL("DELETE FROM downlist WHERE downId=?;", new Object[]{id});
	}
	
	public void updateDownloadState(String downId, String state, int progress) {
		SQLiteDatabase db = getWritableDatabase();
		// downId is assigned its own value, so it never changes, and if no row matches nothing is
		// written and no row is inserted.
		db.execSQL("UPDATE downlist SET " + "downId=?,downstate=?,progress=? where downId=?", new Object[]{downId, state, progress, downId});
	}

	public boolean exists(String id) {
		SQLiteDatabase db = getWritableDatabase();

		// String.valueOf turns a null id into the text "null", which is then matched as an
		// ordinary downId.
		Cursor cursor = db.rawQuery("SELECT * FROM downlist where downId =?", new String[]{String.valueOf(id)});
		int numRows = cursor.getCount();
		cursor.close();
		if(numRows > 0) return true;
		return false;
	}
	
	public void saveDownload(String downId, String downProgressId, String downstate, int progress, String transstate, int transprogress, String transtime, String format, String filename, String videoId, String title, String thumb) {
		SQLiteDatabase db = getWritableDatabase();
		SQLiteStatement stmt;
		// An existing downId updates every row that matches it, and otherwise one new row is
		// inserted.
		if(exists(downId)) {
			stmt = db.compileStatement("UPDATE downlist SET downId=?, downProgressId=?, downstate=?, progress=?, transstate=?, transprogress=?, transtime=?, format=?, filename=?, videoId=?, title=?, thumb=?, downdate=? WHERE downId=?");
			stmt.clearBindings();

			stmt.bindString(1, downId);
			stmt.bindString(2, downProgressId);
			stmt.bindString(3, downstate);
			stmt.bindLong(4, progress);
			stmt.bindString(5, transstate);
			stmt.bindLong(6, transprogress);
			stmt.bindString(7, transtime);
			stmt.bindString(8, format);
			stmt.bindString(9, filename);
			stmt.bindString(10, videoId);
			stmt.bindString(11, title);
			stmt.bindString(12, thumb);
			// downdate is reset to the current time on each save, so getDownloads orders rows by
			// their last save, not their first.
			stmt.bindLong(13, System.currentTimeMillis());
			stmt.bindString(14, downId);
		}
		else {
			stmt = db.compileStatement("INSERT INTO downlist(_id, downId, downProgressId, downstate, progress, transstate, transprogress, transtime, format, filename, videoId, title, thumb, downdate) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			stmt.clearBindings();
			// Binding null to the autoincrement primary key lets SQLite assign the next _id.
			stmt.bindNull(1);
			stmt.bindString(2, downId);
			stmt.bindString(3, downProgressId);
			stmt.bindString(4, downstate);
			stmt.bindLong(5, progress);
			stmt.bindString(6, transstate);
			stmt.bindLong(7, transprogress);
			stmt.bindString(8, transtime);
			stmt.bindString(9, format);
			stmt.bindString(10, filename);
			stmt.bindString(11, videoId);
			stmt.bindString(12, title);
			stmt.bindString(13, thumb);
			stmt.bindLong(14, System.currentTimeMillis());
		}
		stmt.execute();
	}

	public boolean hasPendingDownload(String downId){
		SQLiteDatabase db=getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM downlist where downId =?", new String[]{String.valueOf(downId)});
		int numRows = cursor.getCount();
		if (numRows > 0) {
			while (cursor.moveToNext()) {
				// Indexes 3 and 4 are downstate and progress, taken from the CREATE column order.
				String state=cursor.getString(3);
				int progress=cursor.getInt(4);
				// The method returns true at the first matching row that is "ready" or below 100,
				// so state "done" with progress 100 is not pending while "ready" with 100 is.
				if (state.equals("ready") || progress < 100) {
					cursor.close();
					return true;
				}
			}
		}
		cursor.close();
		return false;
	}
	
	public boolean clearFileList(){
		SQLiteDatabase db=getWritableDatabase();
		// The rows are deleted before the reload is requested, so the reload sees an empty table.
		SQLiteStatement stmt = db.compileStatement("DELETE FROM filelist");
		stmt.execute();
		try {
			App.loadFileListAsync(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	public JSONArray getDownloads() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor;
		JSONArray list = new JSONArray();
		
		// Newest downdate first, so the JSON array lists the most recently saved downloads at the
		// front.
		cursor = db.rawQuery("SELECT * FROM downlist order by downdate desc", null);
			if (cursor.getCount() > 0) {
			    while (cursor.moveToNext()) {
					JSONObject d=new JSONObject();
					try {
						// _id is read as a string, so it appears in the JSON as text, not a
						// number.
						d.put("_id", cursor.getString(0));
			    	d.put("downId", cursor.getString(1));
			    	d.put("downProgressId", cursor.getString(2));
			    	d.put("downstate", cursor.getString(3));
			    	d.put("progress", cursor.getInt(4));
			    	d.put("transstate", cursor.getString(5));
			    	d.put("transprogress", cursor.getInt(6));
			    	d.put("transtime", cursor.getString(7));
			    	d.put("format", cursor.getString(8));
			    	d.put("filename", cursor.getString(9));
			    	d.put("videoId", cursor.getString(10));
			    	d.put("title", cursor.getString(11));
			    	d.put("thumb", cursor.getString(12));

			    	list.put(d);
					} catch (JSONException e) {
						e.printStackTrace();
					}
			    }
			}
		cursor.close();
		return list;
	}
	
	public void updateTranscodeState(String downId, String state, int progress, String error) {
		SQLiteDatabase db = getWritableDatabase();
		
		// The error argument is stored in the transtime column.
		db.execSQL("UPDATE downlist SET " + "downId=?,transstate=?,transprogress=?,transtime=? where downId=?", new Object[]{downId, state, progress, error, downId});
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column positions are _id 0, downId 1, downProgressId 2, downstate 3, progress 4 and so
		// on up to downdate 13, and the cursor reads in this class rely on them.
		db.execSQL("CREATE TABLE if not exists downlist (_id integer primary key autoincrement,downId text,downProgressId text,downstate text,progress integer,transstate text,transprogress integer,transtime text,format text,filename text,videoId text,title text,thumb text,downdate integer);");
		db.execSQL("CREATE TABLE if not exists filelist (_id integer primary key autoincrement,id text,filename text,artist text,lastModified text,thumb blob);");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change discards all stored downloads and file entries, and the tables
			// come back empty.
			db.execSQL("DROP TABLE if exists downlist");
			db.execSQL("DROP TABLE if exists filelist");
			onCreate(db);
	}
}
