/*
 * Turns a Hashtable into text of key=value entries joined by commas, and reads such text back into
 * a new Hashtable; parse splits the text on ',' and then each entry on '=', so a round trip gives
 * back the string forms of the keys and values.
 */
package com.talnoro.poc.client.util.collections;

import com.talnoro.poc.client.util.GeneralUtils;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class HashtableText {
    
    /**
     * serialize the hashtable
     */
    public static String serialize(Hashtable hTable) {
        StringBuffer sb = new StringBuffer();
        Enumeration eles = hTable.keys();
        while (eles.hasMoreElements()) {
            Object key = eles.nextElement();
            Object value = hTable.get(key);
            sb.append(key.toString());
            sb.append("=");
            sb.append(value.toString());
            // The comma goes only between entries, so the text never ends with a separator.
            if (eles.hasMoreElements()) {
                sb.append(",");
            }
        }
        return sb.toString();
    }
    
    /**
     * parse and compose the hashtable
     */
    public static Hashtable parse(String entries) {
        
        Hashtable hash = new Hashtable();
        
        // separate entry
        Vector kvpairs = GeneralUtils.split(entries,',', false, false);
        Enumeration eles = kvpairs.elements();
        
        while (eles.hasMoreElements()) {
            
            String entry = (String) eles.nextElement();
            Vector kv = GeneralUtils.split(entry,'=', false, false);
            // Only the first two pieces of each entry are read; any after them are ignored.
            hash.put(kv.elementAt(0), kv.elementAt(1));
        }
        return hash;
    }
}
