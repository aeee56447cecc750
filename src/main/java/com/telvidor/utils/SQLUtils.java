package com.telvidor.utils;

import android.content.Context;

import androidx.room.Room;

import com.telvidor.sqlite.MODatabase;

public class SQLUtils {
    // SQLITE
    public static MODatabase moDatabase;

    private SQLUtils() {

    }

    public static MODatabase GetMODatabase(Context context) {
        if (moDatabase == null) {
            moDatabase = Room.databaseBuilder(context, MODatabase.class, "MODatabase").allowMainThreadQueries().build();
        }
        return moDatabase;
    }
}
