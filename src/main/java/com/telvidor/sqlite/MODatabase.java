/*
 * Defines the app's Room database over the OrgPerson and FCMHistory tables at schema version 3,
 * exposes a DAO for each, and hands out one shared instance. Opening a version 2 file runs
 * MIGRATION_2_3, which rebuilds OrgPerson and adds FCMHistory so the file matches the version 3
 * layout.
 */
package com.telvidor.sqlite;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@Database(
        entities = {OrgPerson.class, FCMHistory.class}
        ,version = 3)
public abstract class MODatabase extends RoomDatabase {

    public abstract OrgPersonDao orgPersonDao();

    public abstract FCMHistoryDao fcmHistoryDao();

    //DB Name
    public static final String DB_Name = "MODatabase";

    // After this runs, Room compares both tables with the version 3 layout and throws
    // IllegalStateException on any difference. The names, types, nullability and keys here must
    // therefore stay in step with the entity classes.
    public static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            //OrgPerson
            database.execSQL("CREATE TABLE 'OrgPersonNew' (" +
                    "   'UserID' TEXT primary key not null," +
                    "    'UserCode' TEXT," +
                    "    'DisplayName' TEXT," +
                    "    'JobPositionName' TEXT," +
                    "    'JobTitleName' TEXT," +
                    "    'JobLevelName' TEXT," +
                    "    'DeptName' TEXT," +
                    "    'CompanyName' TEXT," +
                    "    'PhoneNumber' TEXT," +
                    "    'PhoneNumberSearch' TEXT," +
                    "    'Mobile' TEXT," +
                    "    'MobileSearch' TEXT," +
                    "    'ChargeBusiness' TEXT," +
                    "    'PhotoPath' TEXT" +
                    ");");
            // select * copies by column position, so the old OrgPerson must have these same 14
            // columns in this order. A row whose UserID is NULL or duplicated makes the insert
            // fail under the new NOT NULL primary key.
            database.execSQL("INSERT INTO 'OrgPersonNew' select * from 'OrgPerson';");
            database.execSQL("DROP TABLE 'OrgPerson'");
            database.execSQL("ALTER TABLE 'OrgPersonNew' RENAME TO 'OrgPerson';");
            //FCMHistory
            database.execSQL("CREATE TABLE IF NOT EXISTS 'FCMHistory' (" +
                    "   'msgID' INTEGER  primary key autoincrement not null," +
                    "    'msg' TEXT," +
                    "    'link' TEXT," +
                    "    'datetime' TEXT" +
                    ");");
        }
    };

    private static MODatabase instance;

    // The first call builds the database with the given Context, and later calls return that
    // instance and ignore their argument. synchronized keeps two threads from building it twice.
    // allowMainThreadQueries lets the DAOs be called on the UI thread.
    public static synchronized MODatabase getInstance(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context, MODatabase.class, DB_Name)
                    .allowMainThreadQueries()
                    .addMigrations(MIGRATION_2_3)//資料庫遷移
                    .build();
        }
        return instance;
    }
}
