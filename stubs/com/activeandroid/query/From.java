package com.activeandroid.query;

/*
 * Stand-in for ActiveAndroid's From clause (see com.activeandroid.ActiveAndroid): values of the
 * where clause go to SQLite as parameters.
 */

import com.activeandroid.Model;

import java.util.List;

public final class From {

    private final Class<? extends Model> mType;
    private String mWhere;
    private String[] mWhereArgs;
    private String mOrderBy;

    From(Class<? extends Model> type) {
        mType = type;
    }

    public From where(String clause, Object... args) {
        mWhere = clause;
        mWhereArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            // A Boolean argument becomes the text true or false here, while ActiveAndroid passes 1
            // or 0.
            mWhereArgs[i] = String.valueOf(args[i]);
        }
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        return (List<T>) Model.query(mType, mWhere, mWhereArgs, mOrderBy);
    }

    public <T extends Model> T executeSingle() {
        List<T> models = execute();
        return models.isEmpty() ? null : models.get(0);
    }
}
