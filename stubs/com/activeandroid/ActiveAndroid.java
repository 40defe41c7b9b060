package com.activeandroid;

/*
 * Stand-in for the ActiveAndroid ORM, which no registry serves: a small ORM over Android's SQLite
 * with only what this app calls. Tables are created from the model classes when first used.
 */

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

public final class ActiveAndroid {

    private static SQLiteOpenHelper sHelper;
    private static final Set<String> sCreatedTables = new HashSet<>();

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Configuration configuration) {
        dispose();
        sHelper = new SQLiteOpenHelper(configuration.getContext(), configuration.getDatabaseName(), null,
                configuration.getDatabaseVersion()) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            // A version change runs nothing here; ActiveAndroid runs its migration scripts.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized void dispose() {
        if (sHelper != null) {
            sHelper.close();
            sHelper = null;
        }
        sCreatedTables.clear();
        Model.clearCache();
    }

    /**
     * @return the open database, with the model's table created on its first use
     */
    static synchronized SQLiteDatabase getDatabase(TableInfo table) {
        SQLiteDatabase db = sHelper.getWritableDatabase();
        if (sCreatedTables.add(table.getName())) {
            db.execSQL(table.createSql());
        }
        return db;
    }
}
