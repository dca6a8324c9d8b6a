/*
 * Builds SQL WHERE fragments from a set of strings, one condition per element, joined by Guava's
 * Joiner. Values are quoted with DatabaseUtils.sqlEscapeString; the column name is inserted as
 * given. An empty set yields an empty string.
 */
package com.evvitra.android.airshop.util;

import android.database.DatabaseUtils;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.util.Set;

import javax.annotation.Nullable;

public class SqlUtils
{
    private SqlUtils()
    {
    }

    public enum Operator
    {
        AND, OR,
    }

    /**
     * Example: column "name", set {"a","b"}, AND gives "name LIKE '%a%' AND name LIKE '%b%'", in
     * the set's iteration order.
     */
    public static String whereLikeStringSet(final String column, final Set<String> strings, final Operator operator)
    {
        return Joiner.on(" " + operator.name() + " ").join(Iterables.transform(strings, new Function<String, String>()
        {
            @Override
            public String apply(@Nullable String s)
            {
                return column + " LIKE " + DatabaseUtils.sqlEscapeString("%" + s + "%");
            }
        }));
    }

    /**
     * Example: column "id", set {"x","y"} gives "id = 'x' OR id = 'y'".
     */
    public static String whereInStringSet(final String column, final Set<String> strings)
    {
        return Joiner.on(" OR ").join(Iterables.transform(strings, new Function<String, String>()
        {
            @Override
            public String apply(@Nullable String s)
            {
                return column + " = " + DatabaseUtils.sqlEscapeString(s);
            }
        }));
    }
}
