package com.talnoro.poc.client.util.data;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Any type of list, simple list wrapper
 */
public abstract class ObjectList {

	/**
	 * Defines the list of the data
	 */
	private Vector items;
	
	/**
	 * Default constructor
	 */
	protected ObjectList() {
		// Starts with room for 3 items and grows by 3 at a time, which keeps short lists small.
		items = new Vector(3,3);
	}

	/**
	 * Constructor
	 * @param values Initial values for the list
	 */
	protected ObjectList( Object[] values ) {
		// Leaves 3 spare slots so the first few adds do not force the Vector to grow.
		items = new Vector(values.length+3);
		for( int index = 0; index < values.length; index++ ) {
			items.addElement(values[index]);
		}
	}
	
	/**
	 * Adds the specified object to the list
	 * @param n The object to add
	 */
	protected final void add( Object n ) {
		items.addElement(n);
	}
	
	/**
	 * Clears all items in this list
	 */
	protected final void clear() {
		items.removeAllElements();
	}
	
	/**
	 * Removes the given element from the list
	 * @param n The object to remove 
	 */
	protected final void remove( Object n ) {
		// Removes only the first element that equals n. Does nothing if n is absent.
		items.removeElement(n);
	}
	
	/**
	 * Gets the 0th based item at the given index
	 * @param i The index to retrieve
	 * @return An object reference
	 */
	protected final Object get( int i ) {
		return items.elementAt(i);
	}

	/**
	 * Inserts an item at the given position
	 * @param i The position
	 */
	protected final void insert( int i, Object o ) {
		// Vector takes the object first and the index second. i may equal size() to append.
		items.insertElementAt(o, i);
	}

	/**
	 * Sets an item at the given position
	 * @param i The 0th based index of the item.
	 * @param n The element to insert into the list.
	 */
	protected final void set( int i, Object n ) {
		items.setElementAt(n, i);
	}

	/**
	 * Returns the items for this list as an array of objects
	 * @return Array of objects
	 */
	protected final Object[] toArray() {
		Object[] array = new Object[items.size()];
		// copyInto needs an array at least size() long, so the array is sized from the list just
		// before the copy.
		items.copyInto(array);
		return array;
	}

	/**
	 * Gets a section of the items in the list
	 * @param s The index of the start of the section
	 * @param e The 0th based end index of the section
	 * @return The array of items
	 */
	protected final Object[] getRange( int s, int e ) 
	{
		// Both ends are inclusive: s=2, e=4 gives 3 items. e = s-1 gives an empty array, and an
		// index past the end throws from elementAt.
		Object[] ranged = new Object[e+1-s];
		for( int index = s; index < (e+1); index++ ) {
			ranged[index-s] = get(index);
		}
		return ranged;
	}

	/**
	 * Clears out the list and copies all values from the array into the list
	 * @param values Arrays of objects.
	 */
	protected final void setAll( Object[] values ) {
		items.removeAllElements();
		for( int index = 0; index < values.length; index++ ) {
			items.addElement(values[index]);
		}
	}
	
	/**
	 * Gets the size of the list
	 * @return The number of items in the list.
	 */
	protected final int size() {
		return items.size();
	}

    /**
     * Return a string representation of the object list
     * @return String
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer(200);
        Enumeration elements = items.elements();
        while (elements.hasMoreElements()) {
            Object o = elements.nextElement();
            buffer.append("\n\t");
            // Puts each item on its own tab-indented line, so the result starts with a newline,
            // and an empty list gives "". A null element throws here.
            buffer.append(o.toString());
        }
        return buffer.toString();
    }
}
