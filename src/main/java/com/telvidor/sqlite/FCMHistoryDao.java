/*
 * Declares the queries on the FCMHistory table. They list every row newest msgID first, insert one
 * or many rows while replacing any row with the same msgID, and delete one row by msgID.
 */
package com.telvidor.sqlite;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface FCMHistoryDao {
    @Query("SELECT * FROM FCMHistory order by msgID desc")
    List<FCMHistory> selectall();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(FCMHistory fcmHistory);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertall(List<FCMHistory> fcmHistories);

    @Query("DELETE FROM FCMHistory where msgID = :msgID")
    void delete(int msgID);

}
