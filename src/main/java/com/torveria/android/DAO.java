/*
 * Queues exception reports in a private SQLite database until they can be sent. The constructor
 * drops other exception tables and creates exceptions_screen3, whose column order the insert and
 * select code share. insert serializes each object field to a BLOB and adds a random guid.
 * findOlderExceptionToSend reads back the row with the lowest id and rebuilds an ExceptionMsg, and
 * delete removes that row once the caller is done with it.
 */
package com.torveria.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class DAO {

	/**
	 * One queued report as read back from a row; nameValuePairs holds the parameters as a list,
	 * although they are stored as a map.
	 */
	protected class ExceptionMsg {

		/**
		 * The row's primary key; delete relies on it being set, so only objects built by
		 * findOlderExceptionToSend should be passed there.
		 */
		private Integer id;
		private Throwable throwable;
		private HashMap<String, String> metadata;
		private ArrayList<NameValuePair> nameValuePairs;
		private ArrayList<String> logcat;
		private byte[] screen;
		private boolean handled;
		private String guid;
		
		public Integer getId() {
			return id;
		}

		public void setId(Integer id) {
			this.id = id;
		}

		public Throwable getThrowable() {
			return throwable;
		}

		public void setThrowable(Throwable throwable) {
			this.throwable = throwable;
		}

		public HashMap<String, String> getMetadata() {
			return metadata;
		}

		public void setMetadata(HashMap<String, String> metadata) {
			this.metadata = metadata;
		}

		public ArrayList<NameValuePair> getNameValuePairs() {
			return nameValuePairs;
		}

		public void setNameValuePairs(ArrayList<NameValuePair> nameValuePairs) {
			this.nameValuePairs = nameValuePairs;
		}

		public ArrayList<String> getLogcat() {
			return logcat;
		}

		public void setLogcat(ArrayList<String> logcat) {
			this.logcat = logcat;
		}

		public byte[] getScreen() {
			return screen;
		}

		public void setScreen(byte[] screen) {
			this.screen = screen;
		}

		public boolean isHandled() {
			return handled;
		}

		public void setHandled(boolean handled) {
			this.handled = handled;
		}

		public String getGuid() {
			return guid;
		}

		public void setGuid(String guid) {
			this.guid = guid;
		}
	}
	
	// Secure random
	private SecureRandom secureRandom;
	
	// Database
	private SQLiteDatabase db;

	protected DAO(Context context) {
		if (db == null) {
			// The database is private to the app; opening it creates the file on first use.
			db = context.openOrCreateDatabase("pl-exceptions", Context.MODE_PRIVATE, null);
			// Any rows in these tables are lost on every construction, so earlier queued data in
			// them is not carried over.
			db.execSQL("DROP TABLE IF EXISTS exceptions");
			db.execSQL("DROP TABLE IF EXISTS exceptions_screen");
			db.execSQL("DROP TABLE IF EXISTS exceptions_screen2");
			// The column order here must match both the ContentValues keys in insert and the
			// SELECT list read by index.
			String sql = "CREATE TABLE IF NOT EXISTS exceptions_screen3 (id INTEGER PRIMARY KEY, throwable BLOB, metadata BLOB, logcat BLOB, screen BLOB, handled INTEGER, nameValuePairs BLOB, guid TEXT);";
			db.execSQL(sql);
		}
		secureRandom = new SecureRandom();
	}
	
	protected void insert(Throwable throwable, HashMap<String, String> metadata, ArrayList<String> logcat, byte[] screen, boolean handled, HashMap<String, String> nameValuePairs) throws IOException {
		ContentValues cv = new ContentValues();
		cv.put("throwable", serialize(throwable));
		cv.put("metadata", serialize(metadata));
		cv.put("logcat", serialize(logcat));
		cv.put("screen", screen);
		// SQLite has no boolean type, so handled is kept as 1 or 0 and read back with == 1.
		cv.put("handled", (handled) ? 1 : 0);
		// The parameters are stored as a serialized map; findOlderExceptionToSend converts them
		// into NameValuePair objects.
		cv.put("nameValuePairs", serialize(nameValuePairs));
		// A random nonnegative number below 2^80 written in base 32, so at most 16 digits.
		cv.put("guid", new BigInteger(80, secureRandom).toString(32));
		db.insert("exceptions_screen3", null, cv);
	}

	/**
	 * Closing the ObjectOutputStream flushes its buffer, so toByteArray must come after close or
	 * the bytes would be incomplete.
	 */
	protected byte[] serialize(Serializable objectToBeSerialized) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);

		oos.writeObject(objectToBeSerialized);
		oos.close();

		return bos.toByteArray();
	}

	/**
	 * Reverses serialize; ClassNotFoundException is thrown if the stored class is not on the
	 * classpath.
	 */
	protected Object deserialize(byte[] byteArray) throws IOException, ClassNotFoundException {
		ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);
		ObjectInputStream ois = new ObjectInputStream(bis);
		Object obj = ois.readObject();
		ois.close();

		return obj;
	}

	@SuppressWarnings("unchecked")
	protected List<ExceptionMsg> findOlderExceptionToSend() throws IOException, ClassNotFoundException {
		List<ExceptionMsg> exceptionMsgList = new ArrayList<ExceptionMsg>();
		// The limit means the list holds at most one message, the lowest id, so the oldest entry
		// is sent first.
		String sql = "SELECT id, throwable, metadata, logcat, screen, handled, nameValuePairs, guid FROM exceptions_screen3 order by id limit 1";
		Cursor results = db.rawQuery(sql, null);
		try {
			if (results.moveToFirst()) {
				do {
					// Each getter below advances i, so the reads must stay in the same order as
					// the SELECT columns.
					int i = 0;
					ExceptionMsg exceptionMsg = new ExceptionMsg();
					exceptionMsg.setId(results.getInt(i++));
					exceptionMsg.setThrowable((Throwable) deserialize(results.getBlob(i++)));
					exceptionMsg.setMetadata((HashMap<String, String>) deserialize(results.getBlob(i++)));
					exceptionMsg.setLogcat((ArrayList<String>) deserialize(results.getBlob(i++)));
					exceptionMsg.setScreen(results.getBlob(i++));
					// Any value other than 1 reads as not handled.
					exceptionMsg.setHandled((results.getInt(i++) == 1));
					// The parameters are stored as a HashMap of Strings,
					// so we read the HashMap, then create a ArrayList<NameValuePair> with the same params
					HashMap<String, String> hmParams = (HashMap<String, String>) deserialize(results.getBlob(i++));
					ArrayList<NameValuePair> nvParams = new ArrayList<NameValuePair>();
					// HashMap iteration order is not defined, so the pairs may come out in any
					// order.
					for (Map.Entry<String, String> entry : hmParams.entrySet()) {
						nvParams.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
					}
					exceptionMsg.setNameValuePairs(nvParams);
					exceptionMsg.setGuid(results.getString(i++));
					exceptionMsgList.add(exceptionMsg);
				
				} while (results.moveToNext());
			}
		} finally {
			// The cursor is closed in finally so a failed deserialize does not leave it open.
			results.close();
		}
		return exceptionMsgList;
	}
	
	/**
	 * Returns the number of queued rows, or 0 if the query yields no row.
	 */
	public int findExceptionQueueSize() {
		String sql = "SELECT count(id) FROM exceptions_screen3";
		Cursor results = db.rawQuery(sql, null);
		int queueSize = 0;
		if (results.moveToFirst()) {
			queueSize = results.getInt(0); 
		}
		results.close();
		return queueSize;
	}

	protected void delete(ExceptionMsg exceptionMsg) {
		// Deletes by primary key; getId must not be null, or toString throws.
		db.delete("exceptions_screen3", "id = ?", new String[] {exceptionMsg.getId().toString()});
	}
}
