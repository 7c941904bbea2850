/*
 * Stores goals, the steps under each goal and a list of names in a local SQLite database, and
 * offers insert, query, update and delete calls for each. A caller builds the adapter, calls
 * open() so that mDb is set, uses the data methods, then calls close(). Each data method catches
 * any exception, logs it through LogOutput and returns a default instead: 0 for inserts, false for
 * updates and deletes, null for queries. Steps point to their goal through the goal_id column, and
 * ids are written into the where clauses as plain numbers.
 */
package co.taltetor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class goalsDbAdapter {

	public static final String KEY_GOAL = "goal";
	public static final String KEY_STATUS = "status";
	public static final String KEY_GRADE = "grade";
	public static final String KEY_STEP = "step";
	public static final String KEY_STEPPERCENT = "percent";
	/**
	 * Goals and steps each have their own _id column; in the paths table _id is the step's row id,
	 * and goal_id ties the step to its goal.
	 */
	public static final String KEY_GOALID = "_id";
	public static final String KEY_STEPID = "_id";
	public static final String KEY_PATH_GOALID = "goal_id";
	
	public static final String KEY_NAME = "name";
	public static final String KEY_NAMEID = "_id";

	public static final String KEY_COMMAND = "request";
	
	private static final String TAG = "goalsDbAdapter";
	private DatabaseHelper mDbHelper;
	protected SQLiteDatabase mDb;
	protected LogOutput mLogOutput;

	private static final String DATABASE_NAME = "youAdvanceData";
	/**
	 * Raising this number makes onUpgrade drop every table on the next open, which loses all
	 * stored rows.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String GOALS_TABLE = "goals";
	private static final String PATHS_TABLE = "paths";
	private static final String NAME_TABLE = "filename";

	private static final String GOALS_TABLE_CREATE =
			"create table " + GOALS_TABLE + " (_id integer primary key autoincrement, "
					+ KEY_GOAL + " text not null, "
					+ KEY_STATUS + " text not null, "
					+ KEY_GRADE + " text not null);";

	/**
	 * No foreign key is declared on goal_id, so deleteGoal removes a goal's steps by hand.
	 */
	private static final String PATHS_TABLE_CREATE =
			"create table " + PATHS_TABLE + " (" + KEY_PATH_GOALID + " integer key, _id integer primary key autoincrement, "
					+ KEY_STEP + " text not null, "
					+ KEY_STEPPERCENT + " text not null);";

	private static final String NAME_TABLE_CREATE =
			"create table " + NAME_TABLE + " (_id integer primary key autoincrement, "
					+ KEY_NAME + " text not null);";
	
	private final Context mCtx;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			db.execSQL(GOALS_TABLE_CREATE);
			db.execSQL(PATHS_TABLE_CREATE);
			db.execSQL(NAME_TABLE_CREATE);

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + GOALS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + PATHS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + NAME_TABLE);
			onCreate(db);
		}
	}

	public goalsDbAdapter(Context ctx) {
		this.mCtx = ctx;
		mLogOutput = new LogOutput();
	}

	/**
	 * If getWritableDatabase fails, the error is only logged and mDb stays unset, so later calls
	 * log and return their defaults. Returns this, so new goalsDbAdapter(ctx).open() can be
	 * chained.
	 */
	public goalsDbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		try {
			mDb = mDbHelper.getWritableDatabase();
		}
		catch (Exception e)
		{
			mLogOutput.logStackTrace(e);
		}
		
		
		return this;
	}

	/**
	 * If open() was never called, mDbHelper is null and the resulting exception is logged here.
	 */
	public void close() {
		try {
		mDbHelper.close();
		}
		catch (Exception e)
		{
			mLogOutput.logStackTrace(e);
		}
	}


	/**
	 * Returns the new row id, -1 if SQLite rejects the insert, or 0 if an exception was caught.
	 */
	public long createGoal(String goal, String status, String grade) {
		long res = 0;
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_GOAL, goal);
		initialValues.put(KEY_STATUS, status);
		initialValues.put(KEY_GRADE, grade);
		try {
		res = mDb.insert(GOALS_TABLE, null, initialValues);
		}
		catch (Exception e)
		{
			mLogOutput.logStackTrace(e);
		}
		return res;
	}

	/**
	 * Deletes the steps before the goal. For goal 5 with three steps, three paths rows and then
	 * one goals row go, and the result is true. The two deletes are not in a transaction, so steps
	 * can be removed even if the goal delete then fails.
	 */
	public boolean deleteGoal(long goalId) {

		boolean res=false;
		
		try {
			mDb.delete(PATHS_TABLE, KEY_PATH_GOALID + "=" + goalId, null);
			res = (mDb.delete(GOALS_TABLE, KEY_GOALID + "=" + goalId, null) > 0);
		}
		catch (Exception e)
		{
			mLogOutput.logStackTrace(e);
		}
		return res;
	}

	/**
	 * Empties both tables but leaves the name table alone. Returns false when the goals table was
	 * already empty, even if steps were removed.
	 */
	public boolean resetGoals() {

		boolean res=false;
		
		try {
			mDb.delete(PATHS_TABLE, null, null);
			res = (mDb.delete(GOALS_TABLE, null, null) > 0);
		}
		catch (Exception e)
		{
			mLogOutput.logStackTrace(e);
		}
		return res;
	}

	public Cursor fetchAllGoals() {
		Cursor res=null;
		try {
			res = mDb.query(GOALS_TABLE, new String[]{KEY_GOALID,
					KEY_GOAL, KEY_STATUS, KEY_GRADE}, null,null, null, null, null);
		} 
		catch (Exception e)
		{
			mLogOutput.logStackTrace(e);
		}
		return res;
	}

	/**
	 * Moves the cursor to the first row. If no goal matches, the cursor has no rows and the caller
	 * must check getCount before reading.
	 */
	public Cursor fetchGoal(long goald) throws SQLException {
		Cursor res=null;
		try {
			res = mDb.query(true, GOALS_TABLE, new String[]{KEY_GOALID,
					KEY_GOAL, KEY_STATUS, KEY_GRADE}, KEY_GOALID + "=" + goald, null,
					null, null, null, null);
			if (res != null) {
				res.moveToFirst();
			}
		}
		catch (Exception e)
		{
			mLogOutput.logStackTrace(e);
		}
		return res;
	}

	public boolean updateGoal(long goalId, String goal, String status, String grade) {
		boolean res = false;
		ContentValues args = new ContentValues();
		args.put(KEY_GOAL, goal);
		args.put(KEY_STATUS, status);
		args.put(KEY_GRADE, grade);
		try {
			res = mDb.update(GOALS_TABLE, args, KEY_GOALID + "=" + goalId, null) > 0;
		}
		catch (Exception e)
		{
			mLogOutput.logStackTrace(e);
		}		
		return res;
	}
	
///// Steps
	public long createStep(long goal_id, String step, String percent) {
		// goal_id is not checked against the goals table, so a step can be stored for a goal that
		// does not exist.
		long res=0;
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_PATH_GOALID, goal_id);
		initialValues.put(KEY_STEP, step);
		initialValues.put(KEY_STEPPERCENT, percent);
		try {
		res = mDb.insert(PATHS_TABLE, null, initialValues);
		}
		catch (Exception e)
		{
			mLogOutput.logStackTrace(e);
		}
		return res;
	}

	
	public Cursor fetchAllSteps(long goald) {
		Cursor res=null;
		try {
		// No order is given, so steps come back in whatever order SQLite returns them.
		res = mDb.query(PATHS_TABLE, new String[]{KEY_PATH_GOALID, KEY_STEPID,
				KEY_STEP,KEY_STEPPERCENT}, KEY_PATH_GOALID + "=" + goald, null, null, null, null);
		}
		catch (Exception e)
		{
			mLogOutput.logStackTrace(e);
		}
		return res;
	}

	public Cursor fetchStep(long goald,long stepid) {
		// Both ids must match, so a step id that belongs to another goal yields an empty cursor.
		String where = KEY_PATH_GOALID + "=" + goald + " AND " + KEY_STEPID + "=" + stepid;
		Cursor res=null;
		try {
		res = mDb.query(PATHS_TABLE, new String[]{KEY_PATH_GOALID, KEY_STEPID,
				KEY_STEP,KEY_STEPPERCENT}, where, null, null, null, null, null);

		if (res != null) {
			res.moveToFirst();
		}
		}
		catch (Exception e)
		{
			mLogOutput.logStackTrace(e);
		}
		return res;
	}

	public boolean updateStep(long goalId, long stepid, String step, String percent) {
		boolean res=false;
		ContentValues args = new ContentValues();
		args.put(KEY_STEP, step);
		args.put(KEY_STEPPERCENT, percent);
		try {
		// Only the step text and percent change; a step cannot be moved to another goal here.
		res = mDb.update(PATHS_TABLE, args, KEY_PATH_GOALID + "=" + goalId + " AND " + KEY_STEPID + "=" + stepid, null) > 0;
		}
		catch (Exception e)
		{
			mLogOutput.logStackTrace(e);
		}
		return res;
	}

	public boolean deleteStep(long goalId, long stepId) {
		boolean res=false;
		try {
			res = mDb.delete(PATHS_TABLE, KEY_PATH_GOALID + "=" + goalId + " AND " + KEY_STEPID + "=" + stepId , null) > 0;
		}
		catch (Exception e)
		{
			mLogOutput.logStackTrace(e);
		}
			
		return res;
	}

	
	/**
	 * Returns false for a goal that has no steps; the goal row itself is never touched.
	 */
	public boolean resetPath(long goalId) {
		boolean res = false;
		try {
		res = mDb.delete(PATHS_TABLE, KEY_PATH_GOALID + "=" + goalId, null) > 0;
		}
		catch (Exception e)
		{
			mLogOutput.logStackTrace(e);
		}
		return res;
	}

	public String getPath() {
		// Unlike the other methods this call has no catch, so it needs a successful open() first.
		return (mDb.getPath());
	}

	// names
	public long createFileName(String name) {
		// Returns the new row id, -1 on an SQLite failure, or 0 if an exception was caught.
		long res=0;
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME, name);
		try {
		res = mDb.insert(NAME_TABLE, null, initialValues);
		}
		catch (Exception e)
		{
			mLogOutput.logStackTrace(e);
		}
		return res;
	}

	public Cursor fetchAllNames() {
		Cursor res=null;
		try {
		res = mDb.query(NAME_TABLE, new String[]{KEY_NAMEID,
				KEY_NAME}, null,null, null, null, null);
		} 
			catch (Exception e)
			{
				mLogOutput.logStackTrace(e);
			}
		return res;
	}

	public boolean updateName(long nameId, String name) {
		boolean res=false;
		ContentValues args = new ContentValues();
		args.put(KEY_NAME, name);
		try {
			// True only if a row with nameId existed and was rewritten.
			res = mDb.update(NAME_TABLE, args, KEY_NAMEID + "=" + nameId, null) > 0;
			}
			catch (Exception e)
			{
				mLogOutput.logStackTrace(e);
			}
			return res;
	}
}
