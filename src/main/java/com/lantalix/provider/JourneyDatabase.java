/*
 * Defines and evolves the SQLite schema for journeys, their days, the places along each day,
 * photos, cached places and users. Android's open-helper base class calls onCreate once on a fresh
 * install, which builds all six tables, and calls onUpgrade with the stored version when that is
 * below CUR_DATABASE_VERSION. onUpgrade walks a switch with no breaks, so every step from the
 * stored version to the last case runs in order. Several steps drop and rebuild tables from the
 * same create strings, so a later ADD COLUMN can meet a column that already exists; most such
 * steps catch that error and go on.
 */
package com.lantalix.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lantalix.util.DatabaseUtils;
import com.lantalix.util.SelectionBuilder;

public class JourneyDatabase extends SQLiteOpenHelper {
	/**
	 * Table names shared by the create strings and onUpgrade; plans and plandays appear only in
	 * DROP statements, since onCreate builds no table for them.
	 */
	interface Tables{
		String JOURNEYS = "journeys";
		String JOURNEY_DAYS = "journey_days";
		String JOURNEY_PLACES = "journey_places";
		String PHOTOS = "photos";
		String USERS = "users";
		String PLACES = "places";
		String PLANS = "plans";
		String PLAN_DAYS = "plandays";
	}

	private static final String DATABASE_NAME = "journeys.db";

	/**
	 * The framework compares this with the version stored in the file and passes the stored value
	 * to onUpgrade as oldVersion, so raising it to 26 needs a new case 25 after case 24.
	 */
	private static final int CUR_DATABASE_VERSION = 25;
	
	private Context mContext;
	
	/**
	 * The create strings serve both onCreate and the rebuilds in onUpgrade, so an edit here
	 * changes fresh installs and rebuilt tables alike. The coordinate columns are NOT NULL with a
	 * default of -10000, outside any valid latitude or longitude, so a row inserted without them
	 * gets that value rather than null.
	 */
	private static final String CREATE_TABLE_PLACES = "CREATE TABLE "+Tables.PLACES
			+" ("+"_id"+" INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "place_id" +" TEXT DEFAULT '',"
			+"place_gmap_place_id"+" TEXT DEFAULT '',"
			+"place_name" +" TEXT DEFAULT '',"
			+"place_types" +" TEXT DEFAULT '',"
			+"place_rating" +" REAL NOT NULL DEFAULT 0,"
			+"place_country_code"+" TEXT DEFAULT '',"
			+"place_formatted_address" +" TEXT DEFAULT '',"
			+"place_phone" +" TEXT DEFAULT '',"
			+"place_postal_code" +" TEXT DEFAULT '',"
			+"place_url" +" TEXT DEFAULT '',"
			+"place_loc_lat" +" REAL NOT NULL DEFAULT -10000,"
			+"place_loc_lng"+" REAL NOT NULL DEFAULT -10000,"
			+"place_saved" + " INTEGER DEFAULT 0,"
			+"place_extras" +" TEXT DEFAULT '',"
			+"created_time" +" TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
			+"synced"+" INTEGER DEFAULT 0)";
	
	/**
	 * Used by onCreate and by the rebuilds in cases 3, 12, 16 and 19, so an install already at
	 * version 24 gets a column added here only through a new ALTER step in onUpgrade.
	 */
	private static final String CREATE_TABLE_JOURNEYS = "CREATE TABLE "+Tables.JOURNEYS
			+" ("+"_id"+" INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "journey_id" +" TEXT DEFAULT '',"
			+ "journey_title"+" TEXT DEFAULT '',"
			+ "journey_description" +" TEXT DEFAULT '',"
			+ "journey_points" +" TEXT DEFAULT '',"
			+ "journey_highlights" +" TEXT DEFAULT '',"
			+ "journey_participants" +" TEXT DEFAULT '',"
			+ "journey_permission" + " INTEGER DEFAULT 1000001,"
			+ "journey_owner" + " TEXT DEFAULT '',"
			+ "journey_num_days" +" INTEGER DEFAULT 0,"
			+ "journey_tracking" +" INTEGER DEFAULT 0,"
			+ "journey_starting_time" +" DATETIME,"
			+ "journey_ending_time"+" DATETIME,"
			+ "created_time"+" TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
			+ "sync_timestamp"+" INTEGER DEFAULT 0,"
			+ "last_updated_time"+" REAL DEFAULT 0,"
			+ "deleted"+" INTEGER DEFAULT 0,"
			+ "synced" +" INTEGER DEFAULT 0)";
	
	/**
	 * day_date and created_time default to CURRENT_TIMESTAMP, which SQLite fills with UTC text in
	 * the form YYYY-MM-DD HH:MM:SS.
	 */
	private static final String CREATE_TABLE_JOURNEY_DAYS = "CREATE TABLE "+ Tables.JOURNEY_DAYS
			+" ("+"_id"+" INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "journey_id" +" TEXT DEFAULT '',"
			+ "day_id" +" TEXT DEFAULT '',"
			+ "day_date" + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
			+ "day_description" +" TEXT DEFAULT '',"
			+ "day_timezone"+" INTEGER DEFAULT 0,"
			+ "day_order"+" REAL DEFAULT 0,"
			+ "created_time"+" TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
			+ "sync_timestamp" +" INTEGER DEFAULT 0,"
			+ "deleted"+" INTEGER DEFAULT 0,"
			+ "synced" +" INTEGER DEFAULT 0)";	
	/**
	 * place_order is REAL, and case 23 spaces the values 10000 apart, so a value such as 15000
	 * sorts between two neighbours. New rows default to travel_mode 'driving' and an arrival hour
	 * and minute of -1.
	 */
	private static final String CREATE_TABLE_JOURNEY_PLACES = "CREATE TABLE "+Tables.JOURNEY_PLACES
			+ " (" + "_id"+" INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "journey_id"+" TEXT DEFAULT '',"
			+ "journey_place_id"+" TEXT DEFAULT '',"
			+ "place_id"+" TEXT DEFAULT '',"
			+ "place_name"+" TEXT DEFAULT '',"
			+ "custom_name"+" TEXT DEFAULT '',"
			+ "gmap_place_id" + " TEXT DEFAULT '',"
			+ "lat"+" REAL DEFAULT 0,"
			+ "lng"+" REAL DEFAULT 0,"
			+ "place_description"+" TEXT DEFAULT '',"
			+ "place_photos"+" TEXT DEFAULT '',"
			+ "travel_mode"+" TEXT DEFAULT 'driving',"
			+ "arrival_time_hour"+" INTEGER DEFAULT -1,"
			+ "arrival_time_min"+" INTEGER DEFAULT -1,"
			+ "duration"+" INTEGER DEFAULT 0,"
			+ "route"+" TEXT DEFAULT '',"
			+ "place_order" +" REAL DEFAULT 0,"
			+ "day_id" +" TEXT DEFAULT '',"				
			+ "sync_timestamp"+" INTEGER DEFAULT 0,"
			+ "deleted"+" INTEGER DEFAULT 0,"
			+ "synced" +" INTEGER DEFAULT 0)";
			
	
	/**
	 * photo_taken_time is NOT NULL with no default, so every insert must supply it or SQLite
	 * rejects the row.
	 */
	private static final String CREATE_TABLE_PHOTOS = "CREATE TABLE "+Tables.PHOTOS
			+ " (" + "_id"+" INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "parent_id"+ " TEXT DEFAULT '',"
			+ "photo_id" +" TEXT DEFAULT '',"
			+ "photo_description"+" TEXT DEFAULT '',"
			+ "photo_remote_uri"+" TEXT DEFAULT '',"
			+ "photo_local_uri"+" TEXT DEFAULT '',"
			+ "photo_loc_lat"+" REAL NOT NULL DEFAULT -10000,"
			+ "photo_loc_lng"+" REAL NOT NULL DEFAULT -10000,"
			+ "photo_place_id"+" TEXT DEFAULT '',"
			+ "photo_taken_time"+" TEXT NOT NULL,"
			+ "photo_timezone"+" INTEGER DEFAULT 0,"
			+ "photo_highlight"+" INTEGER DEFAULT 0,"
			+ "photo_original_time"+" TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
			+ "sync_timestamp"+" INTEGER DEFAULT 0,"
			+ "deleted"+" INTEGER DEFAULT 0,"
			+ "synced"+" INTEGER DEFAULT 0)";
	// In order for features like onUpgrade to execute correctly, you should
	// update the database version each time you alter the database scheme
	public JourneyDatabase(Context context) {	
		// A null cursor factory gives the default cursor. Opening is lazy, so onCreate or
		// onUpgrade runs on the first getReadableDatabase or getWritableDatabase call rather than
		// here.
		super(context, DATABASE_NAME, null, CUR_DATABASE_VERSION);
		mContext = context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {		
		// users is built inline rather than from a constant, and no onUpgrade step touches it. ON
		// CONFLICT REPLACE on user_id means that inserting an existing user_id deletes the old row
		// and inserts the new one, which gets a fresh _id.
		db.execSQL("CREATE TABLE " + Tables.USERS 
				+ " (" + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "user_id" + " TEXT NOT NULL,"
				+ "user_name"+" TEXT DEFAULT '',"
				+ "user_profile_picture"+" TEXT DEFAULT '',"
				+ "UNIQUE ("+"user_id"+") ON CONFLICT REPLACE)"				
		);
	
		db.execSQL(CREATE_TABLE_JOURNEYS);
		db.execSQL(CREATE_TABLE_JOURNEY_DAYS);
		db.execSQL(CREATE_TABLE_JOURNEY_PLACES);		
		db.execSQL(CREATE_TABLE_PHOTOS);	
		db.execSQL(CREATE_TABLE_PLACES);
				
	}

	@SuppressWarnings("null")
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {	
		// Control enters at oldVersion and falls through every later case. For example, oldVersion
		// 20 runs cases 20 to 24: the arrival and duration columns, day_order and a journeys
		// reset, route, the place_order migration, and the journey_places name and location
		// columns.
		switch (oldVersion){
		case 1:
			// Case 3 then drops journeys and recreates it from the create string, which already
			// holds both columns.
			db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT ''", Tables.JOURNEYS, "journey_participants"));
			db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT ''", Tables.JOURNEYS, "journey_owner"));			
		case 2:			
		case 3:
			// Dropping loses every row in journeys and places before they are recreated; plans and
			// plandays are dropped and not recreated.
			db.execSQL("DROP TABLE IF EXISTS '"+Tables.JOURNEYS+"'");
			db.execSQL("DROP TABLE IF EXISTS '"+Tables.PLANS+"'");
			db.execSQL("DROP TABLE IF EXISTS '"+Tables.PLAN_DAYS+"'");
			db.execSQL("DROP TABLE IF EXISTS '"+Tables.PLACES+"'");
				
			db.execSQL(CREATE_TABLE_JOURNEYS);
			db.execSQL(CREATE_TABLE_PLACES);
			
		case 4:
			// Upgrades from 3 or below have just rebuilt places with these columns, so ALTER TABLE
			// throws there; the catch lets the fall-through carry on.
			try {
				db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT ''", Tables.PLACES, "place_extras"));
				db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s REAL NOT NULL DEFAULT 0", Tables.PLACES, "place_rating"));
			}
			catch(Exception e){
				e.printStackTrace();
			}
			
		case 5:
			try {
				db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT ''", Tables.PLACES, "place_types"));
			}
			catch(Exception e){
				e.printStackTrace();
			}
		
		case 6:
			// Nothing earlier on this path has rebuilt photos, so this ALTER runs without a try.
			db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT ''", Tables.PHOTOS, "photo_place_id"));
		
		case 7:
		case 8:
		case 9: // photo_timezone added	
			db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0", Tables.PHOTOS, "photo_timezone"));
		case 10:
		case 11:
		case 12:
			// CREATE TABLE here has no IF NOT EXISTS, so this step expects journey_days to be
			// absent on entry while journeys and photos are rebuilt empty.
			db.execSQL("DROP TABLE IF EXISTS '"+Tables.JOURNEYS+"'");
			db.execSQL("DROP TABLE IF EXISTS '"+Tables.PHOTOS+"'");
			
			db.execSQL(CREATE_TABLE_JOURNEYS);
			db.execSQL(CREATE_TABLE_JOURNEY_DAYS);
			db.execSQL(CREATE_TABLE_PHOTOS);
			
		case 13:			
			// Upgrades from 12 or below have just rebuilt photos with this column; see case 4.
			try {
				db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0", Tables.PHOTOS, "photo_highlight"));
			}
			catch(Exception e){
				e.printStackTrace();
			}
		case 14:
		case 15:
			// journey_places is created, not dropped, so, as with journey_days in case 12, this
			// expects the table to be absent on entry.
			db.execSQL("DROP TABLE IF EXISTS '"+Tables.PHOTOS+"'");
			db.execSQL("DROP TABLE IF EXISTS '"+Tables.JOURNEY_DAYS+"'");
			
			db.execSQL(CREATE_TABLE_PHOTOS);
			db.execSQL(CREATE_TABLE_JOURNEY_DAYS);
			db.execSQL(CREATE_TABLE_JOURNEY_PLACES);
			
		case 16:
			db.execSQL("DROP TABLE IF EXISTS '"+Tables.JOURNEYS+"'");
			
			db.execSQL(CREATE_TABLE_JOURNEYS);
			
		case 17:
			// Clears every row from days and places while keeping the tables and their columns.
			db.execSQL("DELETE FROM "+Tables.JOURNEY_DAYS);
			db.execSQL("DELETE FROM "+Tables.JOURNEY_PLACES);
		case 18:
		case 19:
			// drop the plan and journey tables and recreate the journey tables
			db.execSQL("DROP TABLE IF EXISTS '"+Tables.PLANS+"'");
			db.execSQL("DROP TABLE IF EXISTS '"+Tables.PLAN_DAYS+"'");			
			db.execSQL("DROP TABLE IF EXISTS '"+Tables.JOURNEYS+"'");
			db.execSQL("DROP TABLE IF EXISTS '"+Tables.JOURNEY_DAYS+"'");
			db.execSQL("DROP TABLE IF EXISTS '"+Tables.JOURNEY_PLACES+"'");
			db.execSQL("DROP TABLE IF EXISTS '"+Tables.PHOTOS+"'");
		
			db.execSQL(CREATE_TABLE_JOURNEYS);
			db.execSQL(CREATE_TABLE_JOURNEY_DAYS);
			db.execSQL(CREATE_TABLE_JOURNEY_PLACES);
			db.execSQL(CREATE_TABLE_PHOTOS);
			
		case 20:  // add arrival time, and duration
			// Only an upgrade starting at 20 lacks these columns. Any earlier start passed case
			// 19, which rebuilt journey_places with them, so the first ALTER throws and the catch
			// skips the other two.
			try {
				db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT -1", Tables.JOURNEY_PLACES, "arrival_time_hour"));
				db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT -1", Tables.JOURNEY_PLACES, "arrival_time_min"));
				db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0", Tables.JOURNEY_PLACES, "duration"));
			}
			catch(Exception e){
				e.printStackTrace();
			}			
		case 21: 
			// add the day order and reset the last updated time of all journeys
			try {
				db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s REAL DEFAULT 0", Tables.JOURNEY_DAYS, "day_order"));				
			}
			catch (Exception e){
				e.printStackTrace();
			}
			// This runs outside the try, so every journey gets last_updated_time 0 even when the
			// ALTER threw; the null where clause matches every row.
			ContentValues values = new ContentValues();
			values.put("last_updated_time", 0);
			db.update(Tables.JOURNEYS, values, null, null);
		
		case 22:
			
			try{
				db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT ''", Tables.JOURNEY_PLACES, "route"));
			}catch(Exception e){
				e.printStackTrace();
			}
			
		case 23:
			// move each day's place list into the day_id and place_order columns of journey_places
			try {
				// If either ALTER throws, as after the case 19 rebuild where both columns already
				// exist, the migration loop and the journeys reset in this block are both skipped.
				db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s REAL DEFAULT 0", Tables.JOURNEY_PLACES, "place_order"));
				db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT ''", Tables.JOURNEY_PLACES, "day_id"));
				// do the update
				Cursor cursor = new SelectionBuilder().table(Tables.JOURNEY_DAYS).query(db, null, null);
				while (cursor.moveToNext()){
					String dayId = cursor.getString(cursor.getColumnIndex("_id"));
					String dayPlaceIds = cursor.getString(cursor.getColumnIndex("day_places"));
					// Each key from the day's list is matched against journey_places._id, and that
					// row takes the day's _id as its day_id.
					String[] placeIds = DatabaseUtils.splitKeys(dayPlaceIds);
					for (int i = 0;i<placeIds.length;i++){
						String placeId = placeIds[i];
						ContentValues placeValues = new ContentValues();
						placeValues.put("day_id", dayId);
						// The order comes from the key's position in the list: three keys get
						// 10000, 20000 and 30000.
						placeValues.put("place_order", (i+1)*10000);
						new SelectionBuilder().table(Tables.JOURNEY_PLACES).where("_id"+"=?", placeId).update(db, placeValues);
					}
				}
				cursor.close();
				
				// reset the last updated time of all journeys
				ContentValues journeyValues = new ContentValues();
				journeyValues.put("last_updated_time", 0);
				new SelectionBuilder().table(Tables.JOURNEYS).update(db, journeyValues);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
		case 24:
			// add place name, custom name, map place id and location columns to the journey_places table
			try {
				db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT ''", Tables.JOURNEY_PLACES, "place_name"));
				db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT ''", Tables.JOURNEY_PLACES, "custom_name"));
				db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT ''", Tables.JOURNEY_PLACES, "gmap_place_id"));
				db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s REAL DEFAULT 0", Tables.JOURNEY_PLACES, "lat"));
				db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s REAL DEFAULT 0", Tables.JOURNEY_PLACES, "lng"));
				
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			 // Outside the try, so this reset runs on every upgrade path, even when the ALTERs
			 // threw because case 19 had already built these columns.
			 ContentValues journeyValues = new ContentValues();
			 journeyValues.put("last_updated_time", 0);
			 new SelectionBuilder().table(Tables.JOURNEYS).update(db, journeyValues);
		}
	}
}
