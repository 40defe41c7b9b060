package com.activeandroid;

/*
 * Stand-in for ActiveAndroid's Model (see ActiveAndroid): a row of the model's table. A row that is
 * loaded again gives back the same object, and models are equal by table and row id.
 */

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Model {

    private static final Map<String, Model> sLoaded = new HashMap<>();

    private Long mId;

    /**
     * Returns nothing here, while ActiveAndroid's save returns the saved row's id.
     */
    public final void save() {
        TableInfo table = TableInfo.of(getClass());
        SQLiteDatabase db = ActiveAndroid.getDatabase(table);
        if (mId == null) {
            mId = db.insert(table.getName(), null, table.toValues(this));
            synchronized (sLoaded) {
                sLoaded.put(key(table, mId), this);
            }
        } else {
            db.update(table.getName(), table.toValues(this), "Id = ?", new String[]{mId.toString()});
        }
    }

    public final void delete() {
        TableInfo table = TableInfo.of(getClass());
        ActiveAndroid.getDatabase(table).delete(table.getName(), "Id = ?", new String[]{mId.toString()});
        synchronized (sLoaded) {
            sLoaded.remove(key(table, mId));
        }
    }

    /**
     * Loads the rows of type's table that match the where clause, in the given order.
     */
    public static <T extends Model> List<T> query(Class<T> type, String where, String[] whereArgs,
                                                  String orderBy) {
        TableInfo table = TableInfo.of(type);
        List<T> models = new ArrayList<>();
        Cursor cursor = ActiveAndroid.getDatabase(table)
                .query(table.getName(), null, where, whereArgs, null, null, orderBy);
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
                synchronized (sLoaded) {
                    Model model = sLoaded.get(key(table, id));
                    if (model == null) {
                        model = type.newInstance();
                        model.mId = id;
                        sLoaded.put(key(table, id), model);
                    }
                    table.readInto(model, cursor);
                    models.add(type.cast(model));
                }
            }
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return models;
    }

    static void clearCache() {
        synchronized (sLoaded) {
            sLoaded.clear();
        }
    }

    private static String key(TableInfo table, long id) {
        return table.getName() + '#' + id;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Model) || mId == null) {
            return false;
        }
        Model model = (Model) other;
        return mId.equals(model.mId)
                && TableInfo.of(getClass()).getName().equals(TableInfo.of(model.getClass()).getName());
    }

    @Override
    public int hashCode() {
        return mId == null ? super.hashCode() : (TableInfo.of(getClass()).getName() + mId).hashCode();
    }
}
