/*
 * Abstract ContentProvider that keeps string key/value pairs in one SQLite table and is meant to
 * be subclassed and declared under a concrete authority. onCreate builds the DatabaseHelper and
 * the UriMatcher, whose authority is found by looking up the subclass's class name among the
 * package's provider entries. Two URI shapes are served: ".../keys" for the whole table and
 * ".../keys/<key>" for one key, with the key at path segment KEY_PATH_POSITION. query, insert,
 * update and delete dispatch on the match code, build WHERE clauses from the key and notify
 * observers of the URI after a change. getType returns CrossKingApp.CONTENT_TYPE for the table
 * URI, which is how the consumer recognizes a compatible provider.
 */
package com.king.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.king.logging.Logging;

import java.util.HashMap;

/**
 * Abstract, so each app declares its own subclass; that subclass's class name is what
 * SetupUriMatcher searches for in the package's provider entries.
 */
public abstract class CrossKingAppProvider extends ContentProvider {

	private static final String TAG = "CrossKingAppProvider";
	// Defines the contract between this provider and its clients: the MIME types
    // and the column names of the key/value table.
    /**
     * CrossKingApp table
     */
    public class CrossKingApp{
    	
    	/**
    	 * MIME type returned for the table URI; CrossKingAppConsumer accepts a provider only when
    	 * its getType returns exactly this string.
    	 */
    	public static final String     CONTENT_TYPE        = "vnd.android.cursor.dir/vnd.king.key";
        /**
         * MIME type returned for a single-key URI.
         */
        public static final String     CONTENT_ITEM_TYPE   = "vnd.android.cursor.item/vnd.king.key";
    	
    	/**
    	 * These names are used both to create the table and in projections; the consumer's cursor
    	 * column indices follow their order in its PROJECTION.
    	 */
    	public static final String COLUMN_NAME_KEY	= "key";
        public static final String COLUMN_NAME_VALUE		= "value";
        
    }

     /*
     * URI pattern match codes.
     */
    private static final int KEYS = 1;
    private static final int KEY_ID = 2;
    
    /**
     * Fallback authority, used when no provider entry in the package names this class.
     */
    private static final String DEFAULT_AUTHORITY = "com.king.provider";
    private static final String TABLE_NAME =  "CrossKingApp" ;

    /**
     * Raising DATABASE_VERSION makes the helper call onUpgrade, which drops every stored pair.
     */
    private static final String DATABASE_NAME =  "kcg.db" ;
    private static final int DATABASE_VERSION = 1;
    /**
     * Used when a query passes no sort order, so rows come back ordered by key descending.
     */
    private static final String DEFAULT_SORT_ORDER ="key DESC";  // Table's default sort order
    
    /**
     * Identity map from requested to stored column names, filled in the static block; once it is
     * set on the query builder, only key and value can be requested.
     */
    private static HashMap<String, String> mKeysProjectionMap;

    private static final int KEY_PATH_POSITION = 1;


    /**
     * Instance field that stays null until SetupUriMatcher runs; query, insert, update and delete
     * read it without setting it up.
     */
    private UriMatcher sUriMatcher = null;

    /**
     * This class helps open, create, and upgrade the database file.
     */
    static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Opens the database file named by DATABASE_NAME in the provider's context, using the
         * default cursor factory.
         */
        DatabaseHelper(Context context) {

            // calls the super constructor, requesting the default cursor factory.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         *
         * Creates the underlying database with table name and column names taken from the
         * CrossKingApp class.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
        	
        	Logging.logInfo(TAG, "Data base created");
            // No column is declared unique or primary, so the table can hold several rows for one
            // key; insert does not check for an existing row.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                    + CrossKingApp.COLUMN_NAME_KEY + " TEXT,"
                    + CrossKingApp.COLUMN_NAME_VALUE + " TEXT"
                    + ");");
        }

        /**
         *
         * Upgrades the database by destroying the existing data.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Logs that the database is being upgraded
            Logging.logInfo(TAG, "Upgrading database from version " +
                    oldVersion + " to " +
                    newVersion + ", which will destroy all old data");

            // Kills the table and existing data
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

            // Recreates the database with a new version
            onCreate(db);
        }
    }

    // Handle to a new DatabaseHelper.
    private DatabaseHelper mOpenHelper;

    /**
     * Returning true reports the provider as loaded; the helper opens or creates the database file
     * only on the first get*Database call.
     */
    @Override
    public boolean onCreate() {
    	
    	Logging.logInfo(TAG, "CrossKingAppProvider onCreate");
        // Creates a new helper object. 
        mOpenHelper = new DatabaseHelper(getContext());
        
        SetupUriMatcher();

        return true;
    }

    private void SetupUriMatcher()
    {
    	Logging.logInfo(TAG, "CrossKingAppProvider SetupUriMatcher "+ (sUriMatcher !=null));
        // Only setup matcher first time
        if( sUriMatcher == null ){
        	String authority = DEFAULT_AUTHORITY;
        	try {
        		ProviderInfo[] providerInfos =getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), PackageManager.GET_PROVIDERS).providers;
        		
        		if(providerInfos != null) {
        			for(ProviderInfo provider: providerInfos) {
        				if(getClass().getName().equals(provider.name)) {
        					authority = provider.authority;
        				}
        			}
        		}
        	} catch (PackageManager.NameNotFoundException e) {
        		Logging.logInfo(TAG, e.getMessage());
        	}
    		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    		sUriMatcher.addURI(authority,"keys",KEYS);
    		sUriMatcher.addURI(authority,"keys/*",KEY_ID);
    		Logging.logInfo(TAG, "CrossKingAppProvider SetupUriMatcher with local authority "+ authority );
        }
    }
    /**
     * This method is called when a client calls
     * {@link android.content.ContentProvider#query(Uri, String[], String, String[], String)}.
     * Queries the database and returns a cursor containing the results.
     *
     * @return A cursor containing the results of the query. The cursor exists but is empty if
     * the query returns no results.
     * @throws IllegalArgumentException if the incoming URI pattern is invalid.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
    	Logging.logInfo(TAG, "CrossKingAppProvider query "+ uri);
    	
        // Constructs a new query builder and sets its table name
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLE_NAME);

        /**
         * Choose the projection and adjust the "where" clause based on URI pattern-matching.
         */
        switch (sUriMatcher.match(uri)) {
            // If the incoming URI is for all keys, chooses the keys projection
            case KEYS:
                qb.setProjectionMap(mKeysProjectionMap);
                break;

            /* If the incoming URI is for a single key, chooses the keys projection
             * and appends "key = <key>" to the where clause, so that
             * it selects that single key
             */
            case KEY_ID:
                // For ".../keys/score" this adds WHERE key= 'score', with the key escaped as an
                // SQL string literal; the builder ANDs any caller selection onto it.
                qb.setProjectionMap(mKeysProjectionMap);
                qb.appendWhere(CrossKingApp.COLUMN_NAME_KEY + "= ");
                qb.appendWhereEscapeString(uri.getPathSegments().get(KEY_PATH_POSITION));
                break;
            // If the URI pattern doesn't match any permitted patterns, throws an exception.
            default:
            	Logging.logInfo(TAG, "CrossKingAppProvider Query Unknown URI " + uri);

                // Throws the exception
                throw new IllegalArgumentException("Query Unknown URI " + uri);
        }

        // If no sort order is specified, uses the default
        String orderBy;
        // A null or an empty sortOrder both fall back to DEFAULT_SORT_ORDER.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = DEFAULT_SORT_ORDER;
        } else {
            // otherwise, uses the incoming sort order
            orderBy = sortOrder;
        }

        // Opens the database object in "read" mode
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        // Does the query against the database
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
        
        // Registers the cursor to watch the URI for changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
     
        // Returns the cursor, which is empty if there are no results.
        return c;
    }

    /**
     * Calls SetupUriMatcher before matching; the guard inside makes this a no-op once the matcher
     * exists. Any other URI throws IllegalArgumentException, which the consumer's second discovery
     * pass catches to skip this provider.
     */
    @Override
    public String getType(Uri uri) {

    	
    	 Logging.logInfo(TAG, "CrossKingAppProvider getType "+ uri);
    	 SetupUriMatcher();
        /**
        * Chooses the MIME type based on the incoming URI pattern
        */
       switch (sUriMatcher.match(uri)) {

           // If the pattern is for all keys, returns the general content type.
           case KEYS:
               return CrossKingApp.CONTENT_TYPE;

           // If the pattern is for a single key, returns the item content type.
           case KEY_ID:
               return CrossKingApp.CONTENT_ITEM_TYPE;

           // If the URI pattern doesn't match any permitted patterns, throws an exception.
           default:
        	   Logging.logInfo(TAG, "CrossKingAppProvider GetType Unknown URI " +uri +" "+ sUriMatcher);
        	   
               throw new IllegalArgumentException("GetType Unknown URI " + uri);
       }
   }


    /**
     * Accepts only single-key URIs. The key always comes from the last path segment and overwrites
     * any key entry in values, and the value column is mandatory. For example, inserting
     * {value="10"} at ".../keys/score" stores (score, 10) and returns the same URI rather than a
     * row URI.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        // Validates the incoming URI.
    	if (sUriMatcher.match(uri) != KEY_ID) {
            // Throws an exception if the incoming URI is unknown.

    		Logging.logInfo(TAG, "CrossKingAppProvider Insert Unknown URI " +uri +" "+ sUriMatcher);
        	   
            throw new IllegalArgumentException("Insert Unknown URI " + uri);
        }

        // Opens the database object in "write" mode.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

       // A missing value column makes the call fail with SQLException before any row is written.
       if(values.containsKey(CrossKingApp.COLUMN_NAME_VALUE) ==false )
       {
    	   throw new SQLException("Failed to insert row into " + uri + " value "+ CrossKingApp.COLUMN_NAME_VALUE  +" is mandatory");
       }
       // The key is taken from the URI path
       values.put(CrossKingApp.COLUMN_NAME_KEY, uri.getPathSegments().get(KEY_PATH_POSITION));
      
       long insertId = db.insert(
    		   TABLE_NAME,
               null,
               values
           );
        
        // SQLiteDatabase.insert returns the new row id, or -1 on error; only a positive id counts
        // as success and leads to observer notification.
        if (insertId > 0) {
            /*
             * Notifies the observers registered for the incoming URI that it changed.
             */
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }else {
        	// If the insert didn't succeed, then the rowID is <= 0. Throws an exception.
            throw new SQLException("Failed to insert row into " + uri);
        }
       
    }


    

    /**
     * This method is called when a client calls
     * {@link android.content.ContentProvider#delete(Uri, String, String[])}.
     * Deletes records from the database. If the incoming URI matches keys (no key), all the incoming rows are
     * deleted. If the incoming URI matches a single key, that key is deleted.
     *
     * @param uri The content URI to query
     * @param where An SQL "WHERE" clause to select a subset of the keyvalue records
     * @param whereArgs An array of selection arguments
     * @return The number of records deleted
     * @throws IllegalArgumentException if the incoming URI pattern is invalid
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        // Opens the database object in "write" mode.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        String finalWhere;

        // Number of rows removed, returned to the caller; observers of the URI are notified
        // afterwards even when it is 0.
        int count;

        // Does the delete based on the incoming URI pattern.
        switch (sUriMatcher.match(uri)) {

            // If the incoming pattern matches the general pattern for keys, does a delete
            // based on the incoming "where" columns and arguments.
            case KEYS:
                // A null where clause removes every row in the table, which is the path
                // DeleteAllFromAutority in the consumer takes.
                count = db.delete(
                		TABLE_NAME,  // The database table name
                        where,                     // The incoming where clause column names
                        whereArgs                  // The incoming where clause values
                    );
                break;

            // If the incoming URI matches a single key, does the delete based on the
            // incoming data, but modifies the where clause to restrict it to the
            // particular key.
            case KEY_ID:
                /*
                 * Starts a final WHERE clause by restricting it to the
                 * desired key.
                 */
                finalWhere =  CrossKingApp.COLUMN_NAME_KEY + " = " +  DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(KEY_PATH_POSITION))  ;

                // If there were additional selection criteria, append them to the final
                // WHERE clause
                if (where != null) {
                    // Caller criteria are ANDed after the key condition, and whereArgs bind only
                    // placeholders in that appended part, because the key is inlined as an escaped
                    // literal; for example, key "it's" becomes key = 'it''s'.
                    finalWhere = finalWhere + " AND " + where;
                }

                // Performs the delete.
                count = db.delete(
                		TABLE_NAME,  // The database table name.
                        finalWhere,                // The final WHERE clause
                        whereArgs                  // The incoming where clause values.
                   );
                break;

            // If the incoming pattern is invalid, throws an exception.
            default:
                Logging.logInfo(TAG, "CrossKingAppProvider Delete Unknown URI " +uri +" "+ sUriMatcher);
         	   
                throw new IllegalArgumentException("Delete Unknown URI " + uri);
        }
        /*Notifies the observers registered for the incoming URI that it changed.
        */
        getContext().getContentResolver().notifyChange(uri, null);

        // Returns the number of rows deleted.
        return count;
    }

    /**
     * Writes the columns given in values and returns the number of rows changed; observers are
     * notified whatever the count.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {

        // Opens the database object in "write" mode.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Built only in the KEY_ID branch; for the table URI the caller's where is used as is, and
        // a null where updates every row.
        String finalWhere;

        int count;

        // Does the update based on the incoming URI pattern
        switch (sUriMatcher.match(uri)) {

            // If the incoming URI matches the general keys pattern, does the update based on
            // the incoming data.
            case KEYS:

                // Does the update and returns the number of rows updated.
                count = db.update(
                		TABLE_NAME, // The database table name.
                        values,                    // A map of column names and new values to use.
                        where,                     // The where clause column names.
                        whereArgs                  // The where clause column values to select on.
                );
                break;

            // If the incoming URI matches a single key, does the update based on the incoming
            // data, but modifies the where clause to restrict it to the particular key.
            case KEY_ID:
                // Starts creating the final WHERE clause by restricting it to the incoming
                // key.
                finalWhere =  CrossKingApp.COLUMN_NAME_KEY + " = " +  DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(KEY_PATH_POSITION)) ;

                // If there were additional selection criteria, append them to the final WHERE
                // clause
                if (where != null) {
                    // Updating {value="20"} at ".../keys/score" with no extra criteria runs WHERE
                    // key = 'score', so every row stored under that key changes together.
                    finalWhere = finalWhere + " AND " + where;
                }

                // Does the update and returns the number of rows updated.
                count = db.update(
                		TABLE_NAME, // The database table name.
                        values,                    // A map of column names, and the values to use.
                        finalWhere,                // The final WHERE clause to use
                                                    // placeholders for whereArgs
                        whereArgs                  // The where clause column values to select on, or
                                                    // null if the values are in the where argument.
                 );
                break;
            // If the incoming pattern is invalid, throws an exception.
            default:
            	Logging.logInfo(TAG, "CrossKingAppProvider Update Unknown URI " +uri +" "+ sUriMatcher);
            	 
            	throw new IllegalArgumentException("Update Unknown URI " + uri);
        }
        /*Notifies the observers registered for the incoming URI that it changed.
       */
        getContext().getContentResolver().notifyChange(uri, null);

        // Returns the number of rows updated.
        return count;
    }

    
    static {
        // Filled once when the class loads, so the map is ready before any provider instance
        // handles a query.
        mKeysProjectionMap = new HashMap<String, String>();
        mKeysProjectionMap.put(CrossKingApp.COLUMN_NAME_KEY, CrossKingApp.COLUMN_NAME_KEY);
        mKeysProjectionMap.put(CrossKingApp.COLUMN_NAME_VALUE, CrossKingApp.COLUMN_NAME_VALUE);

    }
}
