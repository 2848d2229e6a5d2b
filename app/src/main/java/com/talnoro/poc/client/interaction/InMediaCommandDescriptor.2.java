/*
 * Holds a command's key, data, category and comment strings plus an ordered list whose slot 0
 * holds a Segment, put there by the no-argument constructor, followed by name/value pairs added
 * with addPair. getValue looks pairs up by name over slots 1 to lastIndex(), so callers must keep
 * the segment first and append pairs after it.
 */
package com.talnoro.poc.client.interaction;

import com.talnoro.poc.client.util.data.ObjectList;
import com.talnoro.poc.client.util.debug.Logger;

public final class InMediaCommandDescriptor extends ObjectList
{
  private String key;
  private String data;
  private String category;
  private String comment;
  private static Logger log = Logger.getLogger("Gen");
  
  public InMediaCommandDescriptor()
  {
    add(new Segment());
  }

  /**
   * Returns null, after logging, if get(0) throws ArrayIndexOutOfBoundsException.
   */
  public final Segment getSegment()
  {
    Segment s = null;
    try
    {
      s = (Segment) get(0);
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      log.error("get segment err", e);
    }
    return s;
  }
  
  public final void setSegment(Segment s)
  {
    set(0, s);
  }
  
  public InMediaCommandDescriptor(String key, String data, String category, String comment)
  {
    // Runs the no-argument constructor first so the segment occupies slot 0 before any pair is
    // added.
    this();
    this.key = key;
    this.data = data;
    this.category = category;
    this.comment = comment;
  }
  
  public final String getKey()
  {
    return key;
  }
  
  public final String getData()
  {
    return data;
  }
  
  public final String getCategory()
  {
    return category;
  }
  
  public final String getComment()
  {
    return comment;
  }

  private NameValuePair[] getPairs()
  {
    NameValuePair[] pairs = null;
    int last = lastIndex();
    // With only the segment present, last is 0 and null is returned; with size 3, last is 2 and
    // getRange(1, 2) is asked for the two pairs after the segment.
    if (last > 0)
    {
      int first = 1; 
      final Object[] objects = getRange(first, last + 1 - first);
      pairs = (NameValuePair[])objects;
    }
    return pairs;
  }
  
  public final String getValue(String name)
  {
    final NameValuePair[] pairs = getPairs();
    if (pairs == null)
      return null;
    // Linear scan: the first pair whose name matches wins, and a name that is not present gives
    // null.
    for (int n = 0; n < pairs.length; n++)
    {
      if (pairs[n].getName().equals(name))
        return pairs[n].getValue();
    }
    return null;
  }

  public final NameValuePair getPair(int idx)
  {
    return (NameValuePair) get(idx);
  }
  
  public final void addPair(NameValuePair pair)
  {
    add(pair);
  }

  public final int lastIndex()
  {
    return size() - 1;
  }

  public final String toString()
  {
    return "InMediaCommandDescriptor{key='" + key + "'"
      + "}\n"
      + super.toString();
  }

}
