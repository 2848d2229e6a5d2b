/*
 * Sorts an object array in place into ascending order, by each element's rank() when the
 * comparator is null and by the comparator otherwise. A scratch copy is made, and a recursive
 * merge sort swaps the roles of the two arrays at each level. Runs shorter than seven are
 * insertion-sorted, and longer ones have their sorted halves merged. Equal elements keep their
 * original order.
 */
package com.talnoro.poc.client.util.collections;

/** 
 * Merge sort for object arrays, using either the elements' rank or a comparator
 */
public final class ArraySorter {
    
    public static void sort(Object[] a, ObjectComparator c) {
        // The copy is the working data, not blank space: each level sorts its halves from dest
        // into src, so both arrays must start out holding the same elements.
        Object aux[] = new Object[a.length];
        System.arraycopy(a, 0, aux, 0, a.length);
        if (c == null) {
            // Without a comparator every element is cast to Rankable, so an element of any other
            // type throws ClassCastException; an empty array returns at once because 0 < 7.
            mergeSort(aux, a, 0, a.length, 0);
        } else {
            mergeSort(aux, a, 0, a.length, 0, c);
        }
    }
    
    private static void mergeSort(Object src[], Object dest[], int low,
                                  int high, int off) {
        int length = high - low;
        if (length < 7) {
            for (int i = low; i < high; i++) {
                for (int j = i; j > low
                     && ((Rankable) dest[j - 1]).rank() > ((Rankable) dest[j]).rank();
                     j--) {
                    swap(dest, j, j - 1);
                }
            }
            return;
        }
        int destLow = low;
        int destHigh = high;
        low += off;
        high += off;
        int mid = (low + high) >> 1;
        mergeSort(dest, src, low, mid, -off);
        mergeSort(dest, src, mid, high, -off);
        // If the left half's last element ranks no higher than the right half's first, the halves
        // are already in order and one copy replaces the merge; e.g. for length 7, mid is 3, and
        // ranks [1,2,3][4,5,6,7] are copied unchanged.
        if (((Rankable) src[mid - 1]).rank() <= ((Rankable) src[mid]).rank()) {
            System.arraycopy(src, low, dest, destLow, length);
            return;
        }
        for (int i = destLow, p = low, q = mid; i < destHigh; i++) {
            // The right element is taken only when the left half is used up or the left head ranks
            // strictly higher, so ties take the left element first and the sort stays stable.
            if (q >= high || p < mid
                && ((Rankable) src[p]).rank() <= ((Rankable) src[q]).rank()) {
                dest[i] = src[p++];
            } else {
                dest[i] = src[q++];
            }
        }
    }
    
    private static void mergeSort(Object src[], Object dest[], int low,
                                  int high, int off, ObjectComparator c) {
        int length = high - low;
        if (length < 7) {
            for (int i = low; i < high; i++)
                for (int j = i; j > low && c.compare(dest[j - 1], dest[j]) > 0;
                     j--)
                    swap(dest, j, j - 1);
            return;
        }
        int destLow = low;
        int destHigh = high;
        low += off;
        high += off;
        int mid = (low + high) >> 1;
        mergeSort(dest, src, low, mid, -off, c);
        mergeSort(dest, src, mid, high, -off, c);
        if (c.compare(src[mid - 1], src[mid]) <= 0) {
            System.arraycopy(src, low, dest, destLow, length);
            return;
        }
        for (int i = destLow, p = low, q = mid; i < destHigh; i++) {
            if (q >= high || p < mid
                && c.compare(src[p], src[q]) <= 0) {
                dest[i] = src[p++];
            } else {
                dest[i] = src[q++];
            }
        }
    }
    
    private static void swap(Object x[], int a, int b) {
        Object t = x[a];
        x[a] = x[b];
        x[b] = t;
    }
}
