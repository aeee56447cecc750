/*
 * Queries the OrgPerson table. It finds the first person whose PhoneNumberSearch or MobileSearch
 * equals a number, bulk-inserts while replacing rows with the same UserID, counts rows, and
 * deletes them all.
 */
package com.telvidor.sqlite;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface OrgPersonDao {
    @Query("SELECT * FROM OrgPerson WHERE PhoneNumberSearch = :number OR MobileSearch = :number LIMIT 1")
    OrgPerson searchnumber(String number);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertall(List<OrgPerson> orgPersons);

    @Query("SELECT count(*) FROM OrgPerson")
    int selectcount();

    @Query("DELETE FROM OrgPerson")
    void deleteall();

}
