/*
 * Carries out the FCMHistory queries against the shared RoomDatabase. The constructor builds one
 * reusable insert statement and one reusable delete statement. insert, insertall and delete each
 * run inside their own transaction, while selectall reads through a cursor and turns each row into
 * an FCMHistory. The insert statement works with the table's autoincrement key, so a row with
 * msgID 0 gets a new ID instead of overwriting a stored one.
 */
package com.telvidor.sqlite;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class FCMHistoryDao_Impl implements FCMHistoryDao {

    private final RoomDatabase db;

    private final EntityInsertionAdapter<FCMHistory> insertionAdapterOfFCMHistory;

    private final SharedSQLiteStatement preparedStmtOfDelete;

    public FCMHistoryDao_Impl(final RoomDatabase db) {
        this.db = db;
        this.insertionAdapterOfFCMHistory = new EntityInsertionAdapter<FCMHistory>(db) {
            @Override
            public String createQuery() {
                // nullif turns a msgID of 0 into NULL, so SQLite's autoincrement assigns the next
                // key. A message built with msgID 0 is added as a new row, while msgID 5 replaces
                // the stored row 5 because of OR REPLACE.
                return "INSERT OR REPLACE INTO `FCMHistory`(`msgID`,`msg`,`link`,`datetime`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, final FCMHistory value) {
                stmt.bindLong(1, value.getMsgID());
                // bindString takes no null, so a text field whose getter returns null is bound as
                // SQL NULL instead; the same applies to link and datetime below.
                if (value.getMsg() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getMsg());
                }

                if (value.getLink() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getLink());
                }

                if (value.getDatetime() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getDatetime());
                }
            }
        };
        this.preparedStmtOfDelete = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM FCMHistory where msgID = ?";
                return _query;
            }
        };
    }

    @Override
    public void insert(final FCMHistory fcmHistory) {
        this.db.beginTransaction();
        try {
            this.insertionAdapterOfFCMHistory.insert(fcmHistory);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void insertall(final List<FCMHistory> fcmHistories) {
        this.db.beginTransaction();
        try {
            // The whole list is written in one transaction. If any row fails,
            // setTransactionSuccessful is skipped and endTransaction rolls back every row of the
            // batch.
            this.insertionAdapterOfFCMHistory.insert(fcmHistories);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void delete(final int msgID) {
        // The statement is borrowed from the shared holder and handed back in finally, after the
        // transaction ends. The next delete can then reuse it even when this update throws.
        final SupportSQLiteStatement _stmt = this.preparedStmtOfDelete.acquire();
        this.db.beginTransaction();
        try {
            _stmt.bindLong(1, msgID);
            // A msgID with no matching row deletes nothing and raises no error.
            _stmt.executeUpdateDelete();
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
            this.preparedStmtOfDelete.release(_stmt);
        }
    }

    @Override
    public List<FCMHistory> selectall() {
        final String _sql = "SELECT * FROM FCMHistory order by msgID desc";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = this.db.query(_statement);
        try {
            final int _cursorIndexOfMsgID = _cursor.getColumnIndexOrThrow("msgID");
            final int _cursorIndexOfMsg = _cursor.getColumnIndexOrThrow("msg");
            final int _cursorIndexOfLink = _cursor.getColumnIndexOrThrow("link");
            final int _cursorIndexOfDatetime = _cursor.getColumnIndexOrThrow("datetime");
            // The list is sized to the row count up front; an empty table yields an empty list,
            // never null.
            final List<FCMHistory> _result = new ArrayList<FCMHistory>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final String _tmpMsg;
                _tmpMsg = _cursor.getString(_cursorIndexOfMsg);
                final String _tmpLink;
                _tmpLink = _cursor.getString(_cursorIndexOfLink);
                final String _tmpDatetime;
                _tmpDatetime = _cursor.getString(_cursorIndexOfDatetime);
                // The entity is built from the three text columns and only then gets its key
                // through setMsgID, so each returned item carries the stored msgID.
                final FCMHistory _item = new FCMHistory(_tmpMsg,_tmpLink,_tmpDatetime);
                final int _tmpMsgID;
                _tmpMsgID = _cursor.getInt(_cursorIndexOfMsgID);
                _item.setMsgID(_tmpMsgID);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the query object released even when getColumnIndexOrThrow
            // throws for a missing column.
            _cursor.close();
            _statement.release();
        }
    }
}
