package com.activeandroid.annotation;

/*
 * Stand-in for ActiveAndroid's @Column (see com.activeandroid.ActiveAndroid): a field kept in the
 * model's table, under the given column name.
 */

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    String name();
}
