/*
 * Implements MODatabase by giving Room the version 3 schema: how to create and drop the two
 * tables, what each must look like after a migration, which tables to watch for changes, and how
 * to empty them. Room calls createOpenHelper when the database is first opened, and the callbacks
 * inside it run on create, on open and after a migration. DAO objects are created lazily, once per
 * database, and all of them work through this instance.
 */
package com.telvidor.sqlite;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

public final class MODatabase_Impl extends MODatabase {

  private volatile OrgPersonDao _orgPersonDao;

  private volatile FCMHistoryDao _fcmHistoryDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The first identity string passed after the delegate is the same one createAllTables stores
    // in room_master_table, so the two copies must stay identical.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // A fresh file gets OrgPerson with UserID as its non-null text key and FCMHistory with an
        // autoincrement integer key. These statements must produce exactly the layout that
        // validateMigration checks for.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `OrgPerson` (`UserID` TEXT NOT NULL, `UserCode` TEXT, `DisplayName` TEXT, `JobPositionName` TEXT, `JobTitleName` TEXT, `JobLevelName` TEXT, `DeptName` TEXT, `CompanyName` TEXT, `PhoneNumber` TEXT, `PhoneNumberSearch` TEXT, `Mobile` TEXT, `MobileSearch` TEXT, `ChargeBusiness` TEXT, `PhotoPath` TEXT, PRIMARY KEY(`UserID`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `FCMHistory` (`msgID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `msg` TEXT, `link` TEXT, `datetime` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // OR REPLACE keeps a single identity row even if this runs again on an existing
        // room_master_table.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"baa16cfabdd6655fca2d8f5687840992\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the two entity tables are dropped; room_master_table stays in place.
        _db.execSQL("DROP TABLE IF EXISTS `OrgPerson`");
        _db.execSQL("DROP TABLE IF EXISTS `FCMHistory`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is stored and the invalidation tracker set up before any user callback
        // sees the database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsOrgPerson = new HashMap<String, TableInfo.Column>(14);
        // Each Column gives the name, the type, whether the column is NOT NULL, and its position
        // in the primary key, where 0 means it is not part of the key. UserID is the only key
        // column.
        _columnsOrgPerson.put("UserID", new TableInfo.Column("UserID", "TEXT", true, 1));
        _columnsOrgPerson.put("UserCode", new TableInfo.Column("UserCode", "TEXT", false, 0));
        _columnsOrgPerson.put("DisplayName", new TableInfo.Column("DisplayName", "TEXT", false, 0));
        _columnsOrgPerson.put("JobPositionName", new TableInfo.Column("JobPositionName", "TEXT", false, 0));
        _columnsOrgPerson.put("JobTitleName", new TableInfo.Column("JobTitleName", "TEXT", false, 0));
        _columnsOrgPerson.put("JobLevelName", new TableInfo.Column("JobLevelName", "TEXT", false, 0));
        _columnsOrgPerson.put("DeptName", new TableInfo.Column("DeptName", "TEXT", false, 0));
        _columnsOrgPerson.put("CompanyName", new TableInfo.Column("CompanyName", "TEXT", false, 0));
        _columnsOrgPerson.put("PhoneNumber", new TableInfo.Column("PhoneNumber", "TEXT", false, 0));
        _columnsOrgPerson.put("PhoneNumberSearch", new TableInfo.Column("PhoneNumberSearch", "TEXT", false, 0));
        _columnsOrgPerson.put("Mobile", new TableInfo.Column("Mobile", "TEXT", false, 0));
        _columnsOrgPerson.put("MobileSearch", new TableInfo.Column("MobileSearch", "TEXT", false, 0));
        _columnsOrgPerson.put("ChargeBusiness", new TableInfo.Column("ChargeBusiness", "TEXT", false, 0));
        _columnsOrgPerson.put("PhotoPath", new TableInfo.Column("PhotoPath", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOrgPerson = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOrgPerson = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOrgPerson = new TableInfo("OrgPerson", _columnsOrgPerson, _foreignKeysOrgPerson, _indicesOrgPerson);
        final TableInfo _existingOrgPerson = TableInfo.read(_db, "OrgPerson");
        // A mismatch throws IllegalStateException listing the expected and found layouts, for
        // example when OrgPerson is left without NOT NULL on UserID.
        if (! _infoOrgPerson.equals(_existingOrgPerson)) {
          throw new IllegalStateException("Migration didn't properly handle OrgPerson(com.telvidor.sqlite.OrgPerson).\n"
                  + " Expected:\n" + _infoOrgPerson + "\n"
                  + " Found:\n" + _existingOrgPerson);
        }
        final HashMap<String, TableInfo.Column> _columnsFCMHistory = new HashMap<String, TableInfo.Column>(4);
        // msgID must be a NOT NULL integer that forms the whole key, while the three text columns
        // may hold NULL.
        _columnsFCMHistory.put("msgID", new TableInfo.Column("msgID", "INTEGER", true, 1));
        _columnsFCMHistory.put("msg", new TableInfo.Column("msg", "TEXT", false, 0));
        _columnsFCMHistory.put("link", new TableInfo.Column("link", "TEXT", false, 0));
        _columnsFCMHistory.put("datetime", new TableInfo.Column("datetime", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFCMHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFCMHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFCMHistory = new TableInfo("FCMHistory", _columnsFCMHistory, _foreignKeysFCMHistory, _indicesFCMHistory);
        final TableInfo _existingFCMHistory = TableInfo.read(_db, "FCMHistory");
        if (! _infoFCMHistory.equals(_existingFCMHistory)) {
          throw new IllegalStateException("Migration didn't properly handle FCMHistory(com.telvidor.sqlite.FCMHistory).\n"
                  + " Expected:\n" + _infoFCMHistory + "\n"
                  + " Found:\n" + _existingFCMHistory);
        }
      }
    }, "baa16cfabdd6655fca2d8f5687840992", "0bd192e99eaac60469d7d5b410c04a7d");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Observers registered with the tracker are told about writes to OrgPerson and FCMHistory.
    return new InvalidationTracker(this, "OrgPerson","FCMHistory");
  }

  @Override
  public void clearAllTables() {
    // This method throws when called on the main thread, whatever allowMainThreadQueries says.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Both tables are emptied in one transaction, so a failure leaves both intact.
      _db.execSQL("DELETE FROM `OrgPerson`");
      _db.execSQL("DELETE FROM `FCMHistory`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM run only after the transaction has ended, because SQLite refuses
      // VACUUM inside a transaction. If an outer transaction is still open, VACUUM is skipped.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public OrgPersonDao orgPersonDao() {
    // The volatile field lets most calls return without locking, and the synchronized re-check
    // ensures only one OrgPersonDao_Impl is ever created.
    if (_orgPersonDao != null) {
      return _orgPersonDao;
    } else {
      synchronized(this) {
        if(_orgPersonDao == null) {
          _orgPersonDao = new OrgPersonDao_Impl(this);
        }
        return _orgPersonDao;
      }
    }
  }

  @Override
  public FCMHistoryDao fcmHistoryDao() {
    // The FCMHistory DAO gets the same lazy, once-only creation as orgPersonDao.
    if (_fcmHistoryDao != null) {
      return _fcmHistoryDao;
    } else {
      synchronized(this) {
        if(_fcmHistoryDao == null) {
          _fcmHistoryDao = new FCMHistoryDao_Impl(this);
        }
        return _fcmHistoryDao;
      }
    }
  }
}
