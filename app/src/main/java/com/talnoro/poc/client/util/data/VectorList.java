/*
 * Wraps a private Vector so subclasses get a small protected set of list operations, while outside
 * code sees only toString. Every method delegates directly to the Vector, so a bad index surfaces
 * as the Vector's ArrayIndexOutOfBoundsException.
 */
package com.talnoro.poc.client.util.data;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A simple class to constrain access to a java.util.Vector. 
 */
public abstract class VectorList
{

	private Vector elements;

	protected VectorList()
	{
		// Starts with room for 3 elements and grows by 3 at a time.
		this.elements = new Vector( 3, 3 );
	}

	protected VectorList( final Object[] elements )
	{
		// Copies the array's references, so later writes to the array leave the list unchanged,
		// and keeps 3 spare slots; a null array throws NullPointerException.
		this.elements = new Vector( elements.length + 3 );
		for (int i = 0; i < elements.length; i++)
		{
			this.elements.addElement( elements[i] );
		}
	}

	protected final void add( final Object element )
	{
		this.elements.addElement( element );
	}

	protected final void clear()
	{
		this.elements.removeAllElements();
	}

	protected final void remove( final Object element )
	{
		this.elements.removeElement( element );
	}

	protected final Object get( final int i )
	{
		return this.elements.elementAt( i );
	}

	protected final int indexOf( final Object element )
	{
		return this.elements.indexOf( element );
	}

	protected final void insert( final int i, final Object element )
	{
		this.elements.insertElementAt( element, i );
	}

	protected final void set( final int i, final Object element )
	{
		this.elements.setElementAt( element, i );
	}

	protected final Object[] toArray()
	{
		Object[] array = new Object[this.elements.size()];
		this.elements.copyInto( array );
		return array;
	}

	/**
	 * Both ends are inclusive: first=2, last=4 yields 3 elements from positions 2, 3 and 4; last =
	 * first - 1 gives an empty array, and anything lower gives a negative length and
	 * NegativeArraySizeException.
	 */
	protected final Object[] subList( final int first, final int last )
	{
		Object[] sub = new Object[last + 1 - first];
		for (int idx = first; idx < last + 1; idx++)
		{
			sub[idx - first] = get( idx );
		}
		return sub;
	}

	protected final void replaceAll( final Object[] elements )
	{
		this.elements.removeAllElements();
		for (int i = 0; i < elements.length; i++)
		{
			this.elements.addElement( elements[i] );
		}
	}

	protected final int size()
	{
		return this.elements.size();
	}

	public String toString()
	{
		StringBuffer buffer = new StringBuffer( 200 );
		for (Enumeration enumr = this.elements.elements(); enumr.hasMoreElements();)
		{
			Object element = enumr.nextElement();
			buffer.append( "\n\t" );
			// A null element throws NullPointerException here, since toString is called on each
			// element.
			buffer.append( element.toString() );
		}
		return buffer.toString();
	}

}
