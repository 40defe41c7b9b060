package com.activeandroid;

/*
 * Stand-in for ActiveAndroid's Configuration (see ActiveAndroid): the database's name and version.
 */

import android.content.Context;

public final class Configuration {

    private final Context mContext;
    private final String mDatabaseName;
    private final int mDatabaseVersion;

    private Configuration(Builder builder) {
        mContext = builder.mContext;
        mDatabaseName = builder.mDatabaseName;
        mDatabaseVersion = builder.mDatabaseVersion;
    }

    Context getContext() {
        return mContext;
    }

    String getDatabaseName() {
        return mDatabaseName;
    }

    int getDatabaseVersion() {
        return mDatabaseVersion;
    }

    public static class Builder {
        private final Context mContext;
        private String mDatabaseName;
        private int mDatabaseVersion = 1;

        public Builder(Context context) {
            mContext = context.getApplicationContext();
        }

        public Builder setDatabaseName(String databaseName) {
            mDatabaseName = databaseName;
            return this;
        }

        public Builder setDatabaseVersion(int databaseVersion) {
            mDatabaseVersion = databaseVersion;
            return this;
        }

        /**
         * An unset name stays null here, so SQLiteOpenHelper opens an in-memory database;
         * ActiveAndroid instead falls back to a name from the manifest or its default.
         */
        public Configuration create() {
            return new Configuration(this);
        }
    }
}
