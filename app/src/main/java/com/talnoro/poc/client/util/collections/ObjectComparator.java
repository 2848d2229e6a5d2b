package com.talnoro.poc.client.util.collections;

/**
 * Orders two objects for ArraySorter: negative, zero or positive as a sorts before, with or after b.
 */
public interface ObjectComparator {
    int compare(Object a, Object b);
}
