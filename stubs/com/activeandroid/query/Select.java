package com.activeandroid.query;

/*
 * Stand-in for ActiveAndroid's Select query (see com.activeandroid.ActiveAndroid).
 */

import com.activeandroid.Model;

public final class Select {

    public From from(Class<? extends Model> table) {
        return new From(table);
    }
}
