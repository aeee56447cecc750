/*
 * Implements OrgPersonDao against the OrgPerson table with Room's runtime classes. Writes go
 * through the insertion adapter and a shared DELETE statement, each inside a transaction. Reads
 * build a RoomSQLiteQuery, bind parameters with bindString and map the cursor by column name. They
 * always close the cursor and release the query in finally. The two prepared helpers are built
 * once in the constructor and reused on every call.
 */
package com.telvidor.sqlite;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.List;

public final class OrgPersonDao_Impl implements OrgPersonDao {

    /**
     * Every statement and transaction goes through this database, and it is never replaced after
     * construction.
     */
    private final RoomDatabase db;

    /**
     * Holds one compiled INSERT OR REPLACE statement that is reused for each element of a batch.
     */
    private final EntityInsertionAdapter<OrgPerson> insertionAdapterOfOrgPerson;

    private final SharedSQLiteStatement preparedStmtOfDeleteall;

    public OrgPersonDao_Impl(final RoomDatabase db) {
        this.db = db;
        this.insertionAdapterOfOrgPerson = new EntityInsertionAdapter<OrgPerson>(db) {
            @Override
            public String createQuery() {
                // OR REPLACE removes any existing row with the same key and writes the new values,
                // so inserting a person again updates that person instead of failing.
                return "INSERT OR REPLACE INTO `OrgPerson`(`UserID`,`UserCode`,`DisplayName`,`JobPositionName`,`JobTitleName`,`JobLevelName`,`DeptName`,`CompanyName`,`PhoneNumber`,`PhoneNumberSearch`,`Mobile`,`MobileSearch`,`ChargeBusiness`,`PhotoPath`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, final OrgPerson value) {
                // Indices 1 to 14 follow the column order in createQuery. Adding a column means
                // updating both places together.
                bindString(stmt, 1, value.getUserID());
                bindString(stmt, 2, value.getUserCode());
                bindString(stmt, 3, value.getDisplayName());
                bindString(stmt, 4, value.getJobPositionName());
                bindString(stmt, 5, value.getJobTitleName());
                bindString(stmt, 6, value.getJobLevelName());
                bindString(stmt, 7, value.getDeptName());
                bindString(stmt, 8, value.getCompanyName());
                bindString(stmt, 9, value.getPhoneNumber());
                bindString(stmt, 10, value.getPhoneNumberSearch());
                bindString(stmt, 11, value.getMobile());
                bindString(stmt, 12, value.getMobileSearch());
                bindString(stmt, 13, value.getChargeBusiness());
                bindString(stmt, 14, value.getPhotoPath());
            }
        };
        // The DELETE is compiled once and shared, so every acquire in deleteall must be paired
        // with a release.
        this.preparedStmtOfDeleteall = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM OrgPerson";
                return _query;
            }
        };
    }

    // A null value is bound as NULL; a null UserID then fails the NOT NULL key.
    private static void bindString(SupportSQLiteProgram stmt, int index, String value) {
        if (value == null) {
            stmt.bindNull(index);
        } else {
            stmt.bindString(index, value);
        }
    }

    @Override
    public void insertall(final List<OrgPerson> orgPersons) {
        // The whole list goes into one transaction. If any row throws, setTransactionSuccessful is
        // skipped and endTransaction rolls back every row of this call. Example: a 500-person list
        // whose 300th insert fails leaves the table as it was.
        this.db.beginTransaction();
        try {
            this.insertionAdapterOfOrgPerson.insert(orgPersons);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void deleteall() {
        // The statement is acquired before the transaction and released in finally after
        // endTransaction, so it is returned even when the delete throws.
        final SupportSQLiteStatement _stmt = this.preparedStmtOfDeleteall.acquire();
        this.db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
            this.preparedStmtOfDeleteall.release(_stmt);
        }
    }

    @Override
    public OrgPerson searchnumber(final String number) {
        // The number is compared exactly, so it must already be in the stored search format. LIMIT
        // 1 returns one unspecified match when several people share a number.
        final String _sql = "SELECT * FROM OrgPerson WHERE PhoneNumberSearch = ? OR MobileSearch = ? LIMIT 1";
        // The 2 is the number of placeholders to bind.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        // The one parameter is used twice in the query, so it is bound at both places.
        bindString(_statement, 1, number);
        bindString(_statement, 2, number);
        final Cursor _cursor = this.db.query(_statement);
        try {
            // Columns are found by name, so table column order does not matter. A missing column
            // throws IllegalArgumentException.
            final int _cursorIndexOfUserID = _cursor.getColumnIndexOrThrow("UserID");
            final int _cursorIndexOfUserCode = _cursor.getColumnIndexOrThrow("UserCode");
            final int _cursorIndexOfDisplayName = _cursor.getColumnIndexOrThrow("DisplayName");
            final int _cursorIndexOfJobPositionName = _cursor.getColumnIndexOrThrow("JobPositionName");
            final int _cursorIndexOfJobTitleName = _cursor.getColumnIndexOrThrow("JobTitleName");
            final int _cursorIndexOfJobLevelName = _cursor.getColumnIndexOrThrow("JobLevelName");
            final int _cursorIndexOfDeptName = _cursor.getColumnIndexOrThrow("DeptName");
            final int _cursorIndexOfCompanyName = _cursor.getColumnIndexOrThrow("CompanyName");
            final int _cursorIndexOfPhoneNumber = _cursor.getColumnIndexOrThrow("PhoneNumber");
            final int _cursorIndexOfPhoneNumberSearch = _cursor.getColumnIndexOrThrow("PhoneNumberSearch");
            final int _cursorIndexOfMobile = _cursor.getColumnIndexOrThrow("Mobile");
            final int _cursorIndexOfMobileSearch = _cursor.getColumnIndexOrThrow("MobileSearch");
            final int _cursorIndexOfChargeBusiness = _cursor.getColumnIndexOrThrow("ChargeBusiness");
            final int _cursorIndexOfPhotoPath = _cursor.getColumnIndexOrThrow("PhotoPath");
            // No matching row gives null.
            final OrgPerson _result;
            if(_cursor.moveToFirst()) {
                _result = new OrgPerson();
                _result.setUserID(_cursor.getString(_cursorIndexOfUserID));
                _result.setUserCode(_cursor.getString(_cursorIndexOfUserCode));
                _result.setDisplayName(_cursor.getString(_cursorIndexOfDisplayName));
                _result.setJobPositionName(_cursor.getString(_cursorIndexOfJobPositionName));
                _result.setJobTitleName(_cursor.getString(_cursorIndexOfJobTitleName));
                _result.setJobLevelName(_cursor.getString(_cursorIndexOfJobLevelName));
                _result.setDeptName(_cursor.getString(_cursorIndexOfDeptName));
                _result.setCompanyName(_cursor.getString(_cursorIndexOfCompanyName));
                _result.setPhoneNumber(_cursor.getString(_cursorIndexOfPhoneNumber));
                _result.setPhoneNumberSearch(_cursor.getString(_cursorIndexOfPhoneNumberSearch));
                _result.setMobile(_cursor.getString(_cursorIndexOfMobile));
                _result.setMobileSearch(_cursor.getString(_cursorIndexOfMobileSearch));
                _result.setChargeBusiness(_cursor.getString(_cursorIndexOfChargeBusiness));
                _result.setPhotoPath(_cursor.getString(_cursorIndexOfPhotoPath));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // Runs on every path, including when mapping throws, so the cursor is closed and the
            // pooled query is returned.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int selectcount() {
        // count(*) always returns one row, so the 0 branch is reached only if the cursor is
        // unexpectedly empty.
        final String _sql = "SELECT count(*) FROM OrgPerson";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = this.db.query(_statement);
        try {
            final int _result;
            if(_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
