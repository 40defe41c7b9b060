package com.activeandroid;

/*
 * Part of the ActiveAndroid stand-in (see ActiveAndroid): a model class's table, read from its
 * @Table and @Column annotations. Text columns hold String fields, integer columns the others.
 */

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class TableInfo {

    private static final Map<Class<?>, TableInfo> sTables = new HashMap<>();

    private final String mName;
    private final List<Field> mColumns = new ArrayList<>();

    private TableInfo(Class<?> type) {
        // A class without @Table throws a NullPointerException here, while ActiveAndroid falls
        // back to the class's simple name.
        mName = type.getAnnotation(Table.class).name();
        for (Field field : type.getDeclaredFields()) {
            if (field.isAnnotationPresent(Column.class)) {
                field.setAccessible(true);
                mColumns.add(field);
            }
        }
    }

    static synchronized TableInfo of(Class<?> type) {
        TableInfo table = sTables.get(type);
        if (table == null) {
            table = new TableInfo(type);
            sTables.put(type, table);
        }
        return table;
    }

    String getName() {
        return mName;
    }

    String createSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + mName
                + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : mColumns) {
            sql.append(", ").append(columnName(field))
                    .append(field.getType() == String.class ? " TEXT" : " INTEGER");
        }
        return sql.append(')').toString();
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : mColumns) {
                Object value = field.get(model);
                if (value == null) {
                    values.putNull(columnName(field));
                } else if (value instanceof String) {
                    values.put(columnName(field), (String) value);
                } else {
                    values.put(columnName(field), ((Number) value).longValue());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    void readInto(Model model, Cursor cursor) {
        try {
            for (Field field : mColumns) {
                int index = cursor.getColumnIndexOrThrow(columnName(field));
                if (field.getType() == String.class) {
                    field.set(model, cursor.getString(index));
                } else {
                    // Only long or Long fields read back here, because field.set will not narrow a
                    // Long into an int field, and toValues drops a double's fraction;
                    // ActiveAndroid maps such types to fitting columns.
                    field.set(model, cursor.getLong(index));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String columnName(Field field) {
        return field.getAnnotation(Column.class).name();
    }
}
