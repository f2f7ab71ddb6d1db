package com.peldabex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.peldabex.util.Logger;

/**
 * Access to the Doctor table in its own DoctorDatabase file. Call open() before any other method
 * and close() when done.
 */
public class DoctorDao {
    /**
     * the context in which this dao runs
     */
    private Context context;


    /**
    * The Primary Key field
     */
    public String idColumn = "_id";
    public final String nameColumn = "name";
    private final String mobileColumn = "mobileNo";
    private final String specializationColumn = "specialization";
    private final String emailColumn = "email";
    private final String databaseName = "DoctorDatabase";
    private final String dbFileName = databaseName;
    private final String tableName = "Doctor";
    private final int dbVersion = 1;

    private SQLiteDatabase database;


    /**
     * The create table statement
     */
    private String createTableSql = null;

    /**
     * the database helper
     */
    private DoctorDatabaseHelper helper;

    private class DoctorDatabaseHelper extends SQLiteOpenHelper {
        /**
         * Constructor
         *
         * @param context
         */
        DoctorDatabaseHelper(Context context) {
            // The file is named after the database. Raising dbVersion makes the next open run
            // onUpgrade.
            super(context, dbFileName, null, dbVersion);
            Logger.info(databaseName, "DatabaseHelper");
        }

        /**
         * Called when the database is created for the first time; creates
         * the table.
         *
         * @param db The database.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.info(databaseName, "onCreate");
            // createTableSql is built in the outer constructor before this helper exists, so it is
            // already set here.
            db.execSQL(createTableSql);
        }

        /**
         * Called when the database needs to be upgraded; drops the table
         * and creates it again.
         *
         * @param db         The database.
         * @param oldVersion The old database version.
         * @param newVersion The new database version.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.info(databaseName, "onUpgrade");

            // Drop and create the table again
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
            // Upgrading discards all stored doctors; nothing is migrated.
            onCreate(db);
        }


    }

    /**
     * Constructor
     *
     * @param context the context where these will run
     */

    public DoctorDao(Context context) {
        /*
		 * create the creator sql
		 */
        this.context = context;
        // Name, mobile number and specialization are NOT NULL; only email may be null.
        createTableSql = "create table " + tableName + " ("

                + idColumn + " integer  primary key  autoincrement , "

                + nameColumn + " text not null, "

                + mobileColumn + " text not null, "

                + specializationColumn + " text not null, "

                + emailColumn + " text"

                + ")";

        // open a helper for this table
        helper = new DoctorDatabaseHelper(this.context);

    }

	/*
     * open the database for use
	 *
	 * NOTE: this method has to be called for use of this class, BEFORE ANY OTHER method is called
	 * 
	 * @return this class
	 */
    public DoctorDao open() {

        // check helper
        if (helper == null)
            helper = new DoctorDatabaseHelper(context);

        // The first call creates the file and the table.
        database = helper.getWritableDatabase();

        return this;
    }

    /**
     * close the database, and the helper
     * NOTE: call before this class is no longer in use
     */
    public void close() {
        database.close();
        helper.close();
    }


    /**
     * inserts or replaces a record in the table
     *
     * @param name           the doctor's name
     * @param mobileNo       the mobile number
     * @param specialization the specialization
     * @param email          the e-mail address
     * @return the id of the inserted row
     */
    public long insert(String name, String mobileNo, String specialization, String email) {

        // the values to insert
        ContentValues values = new ContentValues();

        // No _id is passed, so replace never meets a conflict and always adds a new row. A null in
        // a NOT NULL column makes it return -1.
        values.put(nameColumn, name);
        values.put(mobileColumn, mobileNo);
        values.put(specializationColumn, specialization);
        values.put(emailColumn, email);

        // invoke a replace into the table
        return database.replace(tableName, null, values);

    }

    public void deleteAll() {
        // A null where-clause deletes every row. AUTOINCREMENT keeps counting, so new ids do not
        // restart at 1.
        database.delete(tableName, null, null);
    }

    /**
     * returns all the records
     *
     * @return Cursor
     */
    public Cursor queryAll() {

        Logger.debug(databaseName, "get info");


        // No filter and no order. The caller owns the returned cursor and must close it.
        return database.query(tableName, new String[]{idColumn, nameColumn,
                        mobileColumn, specializationColumn, emailColumn},
                null,
                null, null, null, null);


    }
}
