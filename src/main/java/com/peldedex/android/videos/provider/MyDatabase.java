/*
 * Keeps one named table of video items in the shared SQLite file "applicationdata" and converts
 * its rows to and from Content objects. The constructor escapes the table name, and open() must
 * run before any other call: it opens the file through the inner ItemDatabaseHelper and creates
 * the table if it is missing. Inserts and updates pass a Content's fields through
 * createContentValues, reads return cursors over the same eleven columns, and the static getItem
 * helpers turn a cursor row back into a Content. Several instances with different names can share
 * the one file, each working only on its own table.
 */
package com.peldedex.android.videos.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class MyDatabase extends SQLiteOpenHelper {

	private Context context;
	private ItemDatabaseHelper dbHelper;
	private SQLiteDatabase database;
	private DatabaseUtils.InsertHelper inHelper;
	/**
	 * Table name already wrapped by sqlEscapeString; it is concatenated into every SQL statement
	 * here and into the inner helper's CREATE and DROP.
	 */
	private String name;

	public MyDatabase(Context context, String name) {
		// Version 1 with no cursor factory; the queries below run on the database taken from
		// ItemDatabaseHelper in open(), not on this helper's own.
		super(context, name, null, 1);
		this.context = context;
		this.name = DatabaseUtils.sqlEscapeString(name);
	}

	public boolean isOpen() {
		// Needs open() first, since database is null until then.
		return database.isOpen();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

	/**
	 * Returns this so callers can chain new MyDatabase(context, name).open().
	 */
	public MyDatabase open() throws SQLException {
		if(dbHelper == null && database == null) {
			dbHelper = new ItemDatabaseHelper(context);
			database = dbHelper.getWritableDatabase();
			// Called by hand because the helper runs onCreate only when the file is first made;
			// without it a new table name in an existing file would never be created.
			dbHelper.onCreate(database);
			inHelper = new DatabaseUtils.InsertHelper(database, name);
		} else {
			// Later calls reuse the open database and only rebuild the InsertHelper.
			inHelper = new DatabaseUtils.InsertHelper(database, name);
		}
		return this;
	}

	@Override
	public void close() {
		dbHelper.close();
		database.close();
	}

	/**
	 * Matches title exactly through a bound argument; true when at least one row has it.
	 */
	public boolean hasItem(String title) {
		boolean found = true;
		Cursor mCursor = database.rawQuery("select * from " + name + " where title = ?", new String[] {title});
		if (mCursor != null) {
			if (mCursor.getCount() == 0) found = false;
		} else found = false;
		mCursor.close();
		return found;
	}

	/**
	 * Returns the new _id, or -1 if the insert fails, for example when title or link is null,
	 * since both columns are NOT NULL.
	 */
	public long createItem(String code, String title, String link, String description, String image, String category, String other, String attribute1, String attribute2, String date) {
		ContentValues initialValues = createContentValues(code, title, link, description, image, category, other, attribute1, attribute2, date);
		return database.insert(name, null, initialValues);
	}

	public long createItem(Content content) {
		// A null date is stored as "" and any other date as its toString() text, which getItem
		// later hands to TimeUtil.parseDate.
		return createItem(content.getCode(),
						  content.getTitle(),
						  content.getLink(),
						  content.getDescription(),
						  content.getImage(),
						  content.getCategory(),
						  content.getOther(),
						  content.getAttribute1(),
						  content.getAttribute2(),
						  content.getDate() == null ? "" : content.getDate().toString());
	}
	

	public boolean updateItem(int id, String code, String title, String link, String description, String image, String category, String other, String attribute1, String attribute2, String date) {
		ContentValues updateValues = createContentValues(code, title, link, description, image, category, other, attribute1, attribute2, date);
		// True when at least one row with that _id changed.
		return database.update(name, updateValues, "_id='" + id + "'", null) > 0;
	}
	
	public boolean updateItem(Content content) {
		// Passes the content's own title as the new title, so the title stays the same.
		return updateItem(content.getTitle(), content);
	}

	/**
	 * The title argument is the new value, not the key; the row is found by content.getTitle().
	 * Example: updateItem("New", content titled "Old") finds the first row titled "Old", writes
	 * all of content's fields to it and sets its title to "New". Returns false when no row
	 * matches.
	 */
	public boolean updateItem(String title, Content content) {
		Cursor cursor = fetchAllItems();
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			int id = cursor.getInt(cursor.getColumnIndex("_id"));
			String t = cursor.getString(cursor.getColumnIndex("title"));
			if (t.equals(content.getTitle())) {
				cursor.close();
				return updateItem(id, content.getCode(), title, content.getLink(), 
						content.getDescription(), content.getImage(), content.getCategory(), 
						content.getOther(),  content.getAttribute1(), 
						content.getAttribute2(), content.getDate() == null ? "" : content.getDate().toString());
			}
		}
		cursor.close();
		return false;
	}

	/**
	 * Deletes every row with this title inside one transaction; the finally block also closes
	 * inHelper, so a later open() call builds a new one.
	 */
	public void deleteItem(String title) throws SQLiteException {
		try {
			database.setLockingEnabled(false);
			database.beginTransaction();
			String s = "delete from " + name + " where title = ?";
			SQLiteStatement delete = database.compileStatement(s);
			delete.bindString(1, title);
			delete.execute();
			delete.clearBindings();
			database.setTransactionSuccessful();
		} finally {
			if (inHelper != null) inHelper.close();
			database.endTransaction();
			database.setLockingEnabled(true);
		}
	}

	public boolean deleteAllItems() throws SQLiteException {
		// True when at least one row was removed.
		return database.delete(name, null, null) > 0;
	}

	/**
	 * Removes the table itself; after this a new instance's open() is needed to create it again.
	 */
	public void drop() throws SQLiteException {
		database.beginTransaction();
		try {
			database.execSQL("DROP TABLE IF EXISTS " + name);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
	
	public void rename(String value) throws SQLiteException {
		database.beginTransaction();
		try {
			// The new name is escaped the same way, but the name field is not updated, so later
			// calls on this instance still use the old name.
			database.execSQL("ALTER TABLE " + name + " RENAME TO " + DatabaseUtils.sqlEscapeString(value));
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Reads the whole table into memory, one Content per row, and closes the cursor.
	 */
	public ArrayList<Content> fetchAllItemsArray() throws SQLException {
		Cursor c = fetchAllItems();
		ArrayList<Content> items = new ArrayList<Content>(c.getCount());
		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			items.add(getItem(c));
		}
		c.close();
		return items;
	}

	public Cursor fetchAllItems() throws SQLException {
		return fetchAllItems(null);
	}
	
	public Cursor fetchAllItems(String orderby) throws SQLException {
		return fetchAllItems(null, null, orderby);
	}
	
	/**
	 * Returns null when the database is closed. filter is a WHERE clause with ? placeholders
	 * filled from filterArgs; orderby may be null.
	 */
	public Cursor fetchAllItems(String filter, String[] filterArgs, String orderby) throws SQLException {
		return database.isOpen() ? database.query(name, new String[] {"_id", "code", "title", "link", "description", "image", "category",  "other", "attribute1", "attribute2", "date"},
				filter, filterArgs, null, null, orderby) : null;
	}

	public Cursor fetchItem(String column, String value) throws SQLException {
		// DISTINCT query; the column name is concatenated, the value is bound. The cursor is left
		// on its first row, if it has one.
		Cursor mCursor = database.query(true, name, new String[] {"_id", "code", "title", "link", "description", "image", "category",  "other", "attribute1", "attribute2", "date"},
				column + "=?", new String[] {value}, null, null, null, null);
		if (mCursor != null) mCursor.moveToFirst();
		return mCursor;
	}

	/**
	 * _id is left out, so inserts get an autoincremented id and updates never change it.
	 */
	private ContentValues createContentValues(String code, String title, String link, String description, String image, String category, String other, String attribute1, String attribute2, String date) {
		ContentValues values = new ContentValues();
		values.put("code", code);
		values.put("title", title);
		values.put("link", link);
		values.put("description", description);
		values.put("image", image);
		values.put("category", category);
		values.put("other", other);
		values.put("attribute1", attribute1);
		values.put("attribute2", attribute2);
		values.put("date", date);
		return values;
	}

	/**
	 * Leaves the cursor open and on its last row.
	 */
	public static List<Content> getItems(Cursor cursor) {
		List<Content> list = new ArrayList<Content>();
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			list.add(getItem(cursor, cursor.getPosition(), false));
		}
		return list;
	}

	public static Content getItem(Cursor cursor) {
		return getItem(cursor, cursor.getPosition(), false);
	}

	/**
	 * Returns null when position is past the end, for example position 3 on a 3-row cursor; the
	 * cursor is closed only when a row was read and close is true.
	 */
	public static Content getItem(Cursor cursor, int position, boolean close) {
		Content c = null;
		if (cursor.getCount() > position) {
			cursor.moveToPosition(position);
			c = new Content();
			// _id is kept as its decimal text.
			c.setID("" + cursor.getInt(cursor.getColumnIndex("_id")));
			c.setCode(cursor.getString(cursor.getColumnIndex("code")));
			c.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			c.setDescription(cursor.getString(cursor.getColumnIndex("description")));
			c.setLink(cursor.getString(cursor.getColumnIndex("link")));
			c.setImage(cursor.getString(cursor.getColumnIndex("image")));
			c.setCategory(cursor.getString(cursor.getColumnIndex("category")));
			c.setOther(cursor.getString(cursor.getColumnIndex("other")));
			c.setAttribute1(cursor.getString(cursor.getColumnIndex("attribute1")));
			c.setAttribute2(cursor.getString(cursor.getColumnIndex("attribute2")));
			c.setDate(TimeUtil.parseDate(cursor.getString(cursor.getColumnIndex("date"))));			
			if (close) cursor.close();
		}
		return c;
	}

	/**
	 * Opens the file "applicationdata" at version 1 for every MyDatabase instance, whatever its
	 * table name.
	 */
	class ItemDatabaseHelper extends SQLiteOpenHelper {

		public ItemDatabaseHelper(Context context) {
			super(context, "applicationdata", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase database) throws SQLException {
			// title and link are NOT NULL; date is kept as text.
			String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS " + MyDatabase.this.name + " (_id integer primary key autoincrement, code text, title text not null, link text not null, " +
			"description text, image text, category text, other text, attribute1 text, attribute2 text, date text);";
			database.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			Log.w(ItemDatabaseHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion
					+ ", which will destroy all old data");
			database.execSQL("DROP TABLE IF EXISTS " + MyDatabase.this.name);
			onCreate(database);
		}
	}
}
