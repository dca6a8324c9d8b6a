package com.evvitra.android.airshop.results;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sort the rows based on the minimum non-null value in each row.
 */
class MinRowValueComparator<R, V extends Comparable<V>> implements Comparator<R> {

    private final Table<R,?,V> table;

    public MinRowValueComparator(Table<R, ?, V> table) {
        this.table = table;
    }

    /**
     * Compare two rows by their min non-null value; rows without values sort last.
     */
    @Override
    public int compare(R lhs, R rhs) {
        // Nulls are dropped before taking the minimum, so a row holding only nulls counts as
        // empty. For example, row {null, 5, 3} against row {4} compares 3 with 4, so the first row
        // comes first.
        List<V> lhsVals = Lists.newArrayList(
                Iterables.filter(table.row(lhs).values(), Predicates.notNull()));
        List<V> rhsVals = Lists.newArrayList(
                Iterables.filter(table.row(rhs).values(), Predicates.notNull()));

        // Empty rows sort after every row with a value and tie with each other. Values are
        // gathered anew on every compare.
        if (lhsVals.size() == 0 && rhsVals.size() == 0) {
            return 0;
        } else if (lhsVals.size() == 0) {
            return 1;
        } else if (rhsVals.size() == 0) {
            return -1;
        } else {
            return Collections.min(lhsVals).compareTo(Collections.min(rhsVals));
        }
    }
}
