/*
 * Checks that ArraySorter.sort, given a null comparator, puts objects in ascending order of the
 * value each returns from rank(). Ranked is a minimal Rankable whose rank is fixed when it is
 * built.
 */
package com.talnoro.poc.client.util.collections;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ArraySorterTest {

    static final class Ranked implements Rankable {
        final int rank;

        Ranked(int rank) {
            this.rank = rank;
        }

        public int rank() {
            return rank;
        }
    }

    @Test
    public void withoutComparatorSortsByRank() {
        int[] ranks = {5, 3, 8, 1, 9, 2, 7, 4};
        Object[] a = new Object[ranks.length];
        for (int i = 0; i < ranks.length; i++) {
            a[i] = new Ranked(ranks[i]);
        }
        // A null comparator is passed, so the order can only come from rank(). The eight distinct
        // ranks, 1 to 9 without 6, must read back as "12345789".
        ArraySorter.sort(a, null);
        StringBuffer sorted = new StringBuffer();
        for (int i = 0; i < a.length; i++) {
            sorted.append(((Ranked) a[i]).rank);
        }
        assertEquals("12345789", sorted.toString());
    }
}
