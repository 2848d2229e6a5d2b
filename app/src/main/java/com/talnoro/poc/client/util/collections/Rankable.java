package com.talnoro.poc.client.util.collections;

/**
 * ArraySorter casts elements to this type when it sorts without a comparator.
 */
public interface Rankable {
    
    /**
     * rank method for sorting convenience
     * @return int
     */
    public int rank();
}
