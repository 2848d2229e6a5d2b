/*
 * Holds fixed per-device feature tables and answers questions about one of them. A static
 * initializer builds nine Hashtables keyed by the Integer constants and registers each under a
 * short String code in profilesByName. It fills each table with a display name, Boolean flags, a
 * help text and a video path String. A constructor picks one table by code, or the "gnr" table
 * when none is given, and keeps a reference to it. supports treats a key as switched on when its
 * stored value is present and is neither Boolean.FALSE nor the private marker, while getValue
 * hands back whatever object is stored.
 */
package com.talnoro.poc.client.util.configuration;

import java.util.Hashtable;

/**
 * A wrapper for a Hashtable to provide descriptive keys
 */
public final class DeviceConfiguration
{

	/**
	 * Sentinel that supports reports as unsupported even though it is a non-null value; as a fresh
	 * Object it equals nothing else, so it can only match by reference, and getValue does no such
	 * filtering and would return the marker itself.
	 */
	private static final Object NO_VALUE_MARKER = new Object();

	/** Name of the device configuration stored as a String.*/
	public static final Integer KEY_NAME = new Integer( 0 );

	/**
	 * Keys are boxed Integers, and Hashtable matches them by equals and hashCode, so an Integer of
	 * the same value created elsewhere finds the same entry; values must stay distinct across
	 * constants, since two equal keys would read and overwrite one entry.
	 */
	public static final Integer KEY_FLAG_1 = new Integer( 1 );

	public static final Integer KEY_FLAG_2 = new Integer( 3 );

	public static final Integer KEY_FLAG_3 = new Integer( 4 );

	public static final Integer KEY_FLAG_4 = new Integer( 5 );

	public static final Integer KEY_FLAG_5 = new Integer( 7 );

	public static final Integer KEY_FLAG_6 = new Integer( 8 );

	public static final Integer KEY_FLAG_7 = new Integer( 9 );

    public static final Integer KEY_FLAG_8 = new Integer( 10 );

    public static final Integer KEY_PERMISSION_HELP = new Integer( 11 );
    
	public static final Integer KEY_13 = new Integer( 13 );

	/** Location of the video store, stored as a String. */
	public static final Integer KEY_VIDEO_PATH = new Integer( 14 );

	public static final Integer KEY_15 = new Integer( 15 );

	public static final Integer KEY_16 = new Integer( 16 );

	public static final Integer KEY_17 = new Integer( 17 );

	public static final Integer KEY_18 = new Integer( 18 );

	public static final Integer KEY_20 = new Integer( 20 );

	public static final Integer KEY_21 = new Integer( 21 );

	public static final Integer KEY_22 = new Integer( 22 );

	public static final Integer KEY_23 = new Integer( 23 );

	public static final Integer KEY_25 = new Integer( 25 );

	public static final Integer KEY_26 = new Integer( 26 );

	public static final Integer KEY_27 = new Integer( 27 );

	public static final Integer KEY_28 = new Integer( 28 );

	public static final Integer KEY_29 = new Integer( 29 );

	public static final Integer KEY_30 = new Integer( 30 );

	public static final Integer KEY_31 = new Integer( 31 );

	public static final Integer KEY_32 = new Integer( 32 );

	public static final Integer KEY_33 = new Integer( 33 );

	public static final Integer KEY_34 = new Integer( 34 );

	public static final Integer KEY_35 = new Integer( 35 );

	public static final Integer KEY_36 = new Integer( 36 );

	/**
	 * Each profile table is created once and shared by every instance that selects it; instances
	 * keep a reference rather than a copy, so any change to a table would show through all of
	 * them.
	 */
	private final static Hashtable genericProfile = new Hashtable();

	private final static Hashtable s40ThirdProfile = new Hashtable();

	private final static Hashtable s40FifthProfile = new Hashtable();

	private final static Hashtable s60ThirdProfile = new Hashtable();

	private final static Hashtable s60FifthProfile = new Hashtable();

	private final static Hashtable jp6Profile = new Hashtable();

	private final static Hashtable jp7Profile = new Hashtable();

	private final static Hashtable jp8Profile = new Hashtable();

    private final static Hashtable wtkProfile = new Hashtable();
    
	/**
	 * Maps the String code given to the constructor to its profile table; lookups use String
	 * equals, so codes are case-sensitive and must match exactly, e.g. "jp7" but not "JP7".
	 */
	private final static Hashtable profilesByName = new Hashtable();
	/**
	 * Runs once when the class is initialized, before any constructor can read profilesByName;
	 * tables are registered before they are filled, which works because the registry holds
	 * references to the same Hashtable objects the puts below fill.
	 */
	static
	{
		profilesByName.put( "gnr", genericProfile );
		profilesByName.put( "403", s40ThirdProfile );
		profilesByName.put( "405", s40FifthProfile );
		profilesByName.put( "603", s60ThirdProfile );
		profilesByName.put( "605", s60FifthProfile );
		profilesByName.put( "jp6", jp6Profile );
		profilesByName.put( "jp7", jp7Profile );
		profilesByName.put( "jp8", jp8Profile );
		profilesByName.put( "wtk", wtkProfile );

		// setup generic java
		genericProfile.put( DeviceConfiguration.KEY_NAME, "Generic Java" );
		// The generic table sets every KEY_FLAG_n to TRUE and adds KEY_15 to KEY_18 but no KEY_20,
		// so supports(KEY_20) is false here while it is true in the s40, s60 and jp tables.
		genericProfile.put( DeviceConfiguration.KEY_FLAG_1, Boolean.TRUE );
		genericProfile.put( DeviceConfiguration.KEY_FLAG_2, Boolean.TRUE );
		genericProfile.put( DeviceConfiguration.KEY_FLAG_3, Boolean.TRUE );
		genericProfile.put( DeviceConfiguration.KEY_FLAG_4, Boolean.TRUE );
		genericProfile.put( DeviceConfiguration.KEY_FLAG_5, Boolean.TRUE );
		genericProfile.put( DeviceConfiguration.KEY_FLAG_6, Boolean.TRUE );
		genericProfile.put( DeviceConfiguration.KEY_FLAG_7, Boolean.TRUE );
        genericProfile.put( DeviceConfiguration.KEY_FLAG_8, Boolean.TRUE );
        genericProfile.put( DeviceConfiguration.KEY_PERMISSION_HELP, 
                "Go to the phone's application manager and for the Clipiti application set the permission to \"Never Ask\" for Read/Edit user data, Network accesss, Connectivity, and Multimedia." );
        // Stored as a plain String that this class never interprets, so the exact text reaches
        // callers through getValue.
        genericProfile.put( DeviceConfiguration.KEY_VIDEO_PATH, "e:/videos/clipiti/" );
		
		genericProfile.put( DeviceConfiguration.KEY_15, Boolean.TRUE );
		genericProfile.put( DeviceConfiguration.KEY_16, Boolean.TRUE );
		genericProfile.put( DeviceConfiguration.KEY_17, Boolean.TRUE );
		genericProfile.put( DeviceConfiguration.KEY_18, Boolean.TRUE );
		
		// setup nokia series40 3rd edition
		s40ThirdProfile.put( DeviceConfiguration.KEY_NAME, "Nokia s40 3rd" );
		s40ThirdProfile.put( DeviceConfiguration.KEY_FLAG_1, Boolean.TRUE );
		s40ThirdProfile.put( DeviceConfiguration.KEY_FLAG_2, Boolean.TRUE );
		s40ThirdProfile.put( DeviceConfiguration.KEY_FLAG_3, Boolean.TRUE );
		s40ThirdProfile.put( DeviceConfiguration.KEY_18, Boolean.TRUE );
		s40ThirdProfile.put( DeviceConfiguration.KEY_FLAG_4, Boolean.TRUE );
		s40ThirdProfile.put( DeviceConfiguration.KEY_20, Boolean.TRUE );
		s40ThirdProfile.put( DeviceConfiguration.KEY_FLAG_5, Boolean.TRUE );
		s40ThirdProfile.put( DeviceConfiguration.KEY_FLAG_6, Boolean.TRUE );
		s40ThirdProfile.put( DeviceConfiguration.KEY_FLAG_7, Boolean.TRUE );
		// An entry holding Boolean.FALSE makes supports return false exactly as if the key were
		// missing, yet getValue still returns Boolean.FALSE rather than null; this is the only
		// table in which KEY_FLAG_8 is off.
		s40ThirdProfile.put( DeviceConfiguration.KEY_FLAG_8, Boolean.FALSE );
        s40ThirdProfile.put( DeviceConfiguration.KEY_PERMISSION_HELP, 
                "Highlight Clipiti in your application list and select Options -> Application Access. Set permissions to Always Allowed for: Read/Edit user data, Network access and Connectivity." );
		// The prefixed, $-separated String is kept verbatim; nothing here resolves it, so whoever
		// reads it through getValue must handle that form, and the s40 and s60 tables all share
		// this same text.
		s40ThirdProfile
				.put( DeviceConfiguration.KEY_VIDEO_PATH, "systemProperty:fileconn.dir.memorycard$clipiti/" );
		s40ThirdProfile.put( DeviceConfiguration.KEY_15, Boolean.TRUE );
		s40ThirdProfile.put( DeviceConfiguration.KEY_26, Boolean.TRUE );
		s40ThirdProfile.put( DeviceConfiguration.KEY_27, Boolean.TRUE );
		s40ThirdProfile.put( DeviceConfiguration.KEY_16, Boolean.TRUE );
		s40ThirdProfile.put( DeviceConfiguration.KEY_17, Boolean.TRUE );
		s40ThirdProfile.put( DeviceConfiguration.KEY_23, Boolean.TRUE );
		s40ThirdProfile.put( DeviceConfiguration.KEY_28, Boolean.TRUE );
		s40ThirdProfile.put( DeviceConfiguration.KEY_29, Boolean.TRUE );
		// KEY_30 appears in no other table, so this is the only profile where supports(KEY_30)
		// returns true.
		s40ThirdProfile.put( DeviceConfiguration.KEY_30, Boolean.TRUE );

		// setup nokia series40 5th edition
		s40FifthProfile.put( DeviceConfiguration.KEY_NAME, "Nokia s40 5th" );
		// Apart from the name, this table matches the 3rd-edition one key for key, except that
		// KEY_FLAG_8 is TRUE and KEY_30 is absent.
		s40FifthProfile.put( DeviceConfiguration.KEY_FLAG_1, Boolean.TRUE );
		s40FifthProfile.put( DeviceConfiguration.KEY_FLAG_2, Boolean.TRUE );
		s40FifthProfile.put( DeviceConfiguration.KEY_FLAG_3, Boolean.TRUE );
		s40FifthProfile.put( DeviceConfiguration.KEY_18, Boolean.TRUE );
		s40FifthProfile.put( DeviceConfiguration.KEY_FLAG_4, Boolean.TRUE );
		s40FifthProfile.put( DeviceConfiguration.KEY_20, Boolean.TRUE );
		s40FifthProfile.put( DeviceConfiguration.KEY_FLAG_5, Boolean.TRUE );
		s40FifthProfile.put( DeviceConfiguration.KEY_FLAG_6, Boolean.TRUE );
		s40FifthProfile.put( DeviceConfiguration.KEY_FLAG_7, Boolean.TRUE );
        s40FifthProfile.put( DeviceConfiguration.KEY_FLAG_8, Boolean.TRUE );
        s40FifthProfile.put( DeviceConfiguration.KEY_PERMISSION_HELP, 
                "Highlight Clipiti in your application list and select Options -> Application Access. Set permissions to Always Allowed for: Read/Edit user data, Network access and Connectivity.");
		s40FifthProfile
				.put( DeviceConfiguration.KEY_VIDEO_PATH, "systemProperty:fileconn.dir.memorycard$clipiti/" );
		s40FifthProfile.put( DeviceConfiguration.KEY_15, Boolean.TRUE );
		s40FifthProfile.put( DeviceConfiguration.KEY_26, Boolean.TRUE );
		s40FifthProfile.put( DeviceConfiguration.KEY_27, Boolean.TRUE );
		s40FifthProfile.put( DeviceConfiguration.KEY_16, Boolean.TRUE );
		s40FifthProfile.put( DeviceConfiguration.KEY_17, Boolean.TRUE );
		s40FifthProfile.put( DeviceConfiguration.KEY_23, Boolean.TRUE );
		s40FifthProfile.put( DeviceConfiguration.KEY_28, Boolean.TRUE );
		s40FifthProfile.put( DeviceConfiguration.KEY_29, Boolean.TRUE );

		// setup nokia series60 3rd edition
		s60ThirdProfile.put( DeviceConfiguration.KEY_NAME, "Nokia s60 3rd" );
		// Both s60 tables carry KEY_25 and KEY_22 but not KEY_15, KEY_26 or KEY_27, so
		// supports(KEY_15) is false for them even though the generic and s40 tables enable it.
		s60ThirdProfile.put( DeviceConfiguration.KEY_FLAG_1, Boolean.TRUE );
		s60ThirdProfile.put( DeviceConfiguration.KEY_FLAG_2, Boolean.TRUE );
		s60ThirdProfile.put( DeviceConfiguration.KEY_FLAG_3, Boolean.TRUE );
		s60ThirdProfile.put( DeviceConfiguration.KEY_18, Boolean.TRUE );
		s60ThirdProfile.put( DeviceConfiguration.KEY_FLAG_4, Boolean.TRUE );
		s60ThirdProfile.put( DeviceConfiguration.KEY_20, Boolean.TRUE );
		s60ThirdProfile.put( DeviceConfiguration.KEY_FLAG_5, Boolean.TRUE );
		s60ThirdProfile.put( DeviceConfiguration.KEY_FLAG_6, Boolean.TRUE );
		s60ThirdProfile.put( DeviceConfiguration.KEY_FLAG_7, Boolean.TRUE );
        s60ThirdProfile.put( DeviceConfiguration.KEY_FLAG_8, Boolean.TRUE );
        s60ThirdProfile.put( DeviceConfiguration.KEY_PERMISSION_HELP, 
                "Go to Tools -> Application Manager. Highlight Clipiti in the list and select Options -> Suite settings -> Options -> Change -> Always allowed for: Read/Edit user data, Network accesss, Connectivity and Multimedia.");
		s60ThirdProfile
				.put( DeviceConfiguration.KEY_VIDEO_PATH, "systemProperty:fileconn.dir.memorycard$clipiti/" );
		s60ThirdProfile.put( DeviceConfiguration.KEY_16, Boolean.TRUE );
		s60ThirdProfile.put( DeviceConfiguration.KEY_25, Boolean.TRUE );
		s60ThirdProfile.put( DeviceConfiguration.KEY_22, Boolean.TRUE );
		s60ThirdProfile.put( DeviceConfiguration.KEY_17, Boolean.TRUE );
		s60ThirdProfile.put( DeviceConfiguration.KEY_23, Boolean.TRUE );

		// setup nokia series60 5th edition
		s60FifthProfile.put( DeviceConfiguration.KEY_NAME, "Nokia s60 5th" );
		// Apart from the name, identical in keys and values to the s60 3rd table.
		s60FifthProfile.put( DeviceConfiguration.KEY_FLAG_1, Boolean.TRUE );
		s60FifthProfile.put( DeviceConfiguration.KEY_FLAG_2, Boolean.TRUE );
		s60FifthProfile.put( DeviceConfiguration.KEY_FLAG_3, Boolean.TRUE );
		s60FifthProfile.put( DeviceConfiguration.KEY_18, Boolean.TRUE );
		s60FifthProfile.put( DeviceConfiguration.KEY_FLAG_4, Boolean.TRUE );
		s60FifthProfile.put( DeviceConfiguration.KEY_20, Boolean.TRUE );
		s60FifthProfile.put( DeviceConfiguration.KEY_FLAG_5, Boolean.TRUE );
		s60FifthProfile.put( DeviceConfiguration.KEY_FLAG_6, Boolean.TRUE );
		s60FifthProfile.put( DeviceConfiguration.KEY_FLAG_7, Boolean.TRUE );
        s60FifthProfile.put( DeviceConfiguration.KEY_FLAG_8, Boolean.TRUE );
        s60FifthProfile.put( DeviceConfiguration.KEY_PERMISSION_HELP, 
                "Go to Tools -> Application Manager. Highlight Clipiti in the list and select Options -> Suite settings -> Options -> Change -> Always allowed for: Read/Edit user data, Network accesss, Connectivity and Multimedia.");
		s60FifthProfile
				.put( DeviceConfiguration.KEY_VIDEO_PATH, "systemProperty:fileconn.dir.memorycard$clipiti/" );
		s60FifthProfile.put( DeviceConfiguration.KEY_16, Boolean.TRUE );
		s60FifthProfile.put( DeviceConfiguration.KEY_25, Boolean.TRUE );
		s60FifthProfile.put( DeviceConfiguration.KEY_22, Boolean.TRUE );
		s60FifthProfile.put( DeviceConfiguration.KEY_17, Boolean.TRUE );
		s60FifthProfile.put( DeviceConfiguration.KEY_23, Boolean.TRUE );

		// setup SonyEricsson Jp6
		jp6Profile.put( DeviceConfiguration.KEY_NAME, "SonyEricsson JP6" );
		// The jp tables add KEY_31 and KEY_32, which no other table sets.
		jp6Profile.put( DeviceConfiguration.KEY_FLAG_1, Boolean.TRUE );
		jp6Profile.put( DeviceConfiguration.KEY_FLAG_2, Boolean.TRUE );
		jp6Profile.put( DeviceConfiguration.KEY_FLAG_3, Boolean.TRUE );
		jp6Profile.put( DeviceConfiguration.KEY_18, Boolean.TRUE );
		jp6Profile.put( DeviceConfiguration.KEY_FLAG_4, Boolean.TRUE );
		jp6Profile.put( DeviceConfiguration.KEY_20, Boolean.TRUE );
		jp6Profile.put( DeviceConfiguration.KEY_FLAG_5, Boolean.TRUE );
		jp6Profile.put( DeviceConfiguration.KEY_FLAG_6, Boolean.TRUE );
		jp6Profile.put( DeviceConfiguration.KEY_FLAG_7, Boolean.TRUE );
        jp6Profile.put( DeviceConfiguration.KEY_FLAG_8, Boolean.TRUE );
        jp6Profile.put( DeviceConfiguration.KEY_PERMISSION_HELP, 
                "Highlight Clipiti in your application list and select More -> Permissions. For each permission, choose Select -> Never Ask." );
		// jp6 and jp7 use this same path String; jp8 below uses a different path that, unlike this
		// one, has no trailing slash.
		jp6Profile.put( DeviceConfiguration.KEY_VIDEO_PATH, "E:/" );
		jp6Profile.put( DeviceConfiguration.KEY_31, Boolean.TRUE );
		jp6Profile.put( DeviceConfiguration.KEY_15, Boolean.TRUE );
		jp6Profile.put( DeviceConfiguration.KEY_16, Boolean.TRUE );
		jp6Profile.put( DeviceConfiguration.KEY_17, Boolean.TRUE );
		jp6Profile.put( DeviceConfiguration.KEY_22, Boolean.TRUE );
		jp6Profile.put( DeviceConfiguration.KEY_23, Boolean.TRUE );
		jp6Profile.put( DeviceConfiguration.KEY_32, Boolean.TRUE );

		// setup SonyEricsson Jp7
		jp7Profile.put( DeviceConfiguration.KEY_NAME, "SonyEricsson JP7" );
		jp7Profile.put( DeviceConfiguration.KEY_FLAG_1, Boolean.TRUE );
		jp7Profile.put( DeviceConfiguration.KEY_FLAG_2, Boolean.TRUE );
		jp7Profile.put( DeviceConfiguration.KEY_FLAG_3, Boolean.TRUE );
		jp7Profile.put( DeviceConfiguration.KEY_18, Boolean.TRUE );
		jp7Profile.put( DeviceConfiguration.KEY_FLAG_4, Boolean.TRUE );
		jp7Profile.put( DeviceConfiguration.KEY_20, Boolean.TRUE );
		jp7Profile.put( DeviceConfiguration.KEY_FLAG_5, Boolean.TRUE );
		jp7Profile.put( DeviceConfiguration.KEY_FLAG_6, Boolean.TRUE );
		jp7Profile.put( DeviceConfiguration.KEY_FLAG_7, Boolean.TRUE );
        jp7Profile.put( DeviceConfiguration.KEY_FLAG_8, Boolean.TRUE );
        jp7Profile.put( DeviceConfiguration.KEY_PERMISSION_HELP, 
                "Highlight Clipiti in your application list and select More -> Permissions. For each permission, choose Select -> Never Ask." );
		jp7Profile.put( DeviceConfiguration.KEY_VIDEO_PATH, "E:/" );
		jp7Profile.put( DeviceConfiguration.KEY_31, Boolean.TRUE );
		jp7Profile.put( DeviceConfiguration.KEY_15, Boolean.TRUE );
		jp7Profile.put( DeviceConfiguration.KEY_16, Boolean.TRUE );
		jp7Profile.put( DeviceConfiguration.KEY_17, Boolean.TRUE );
		jp7Profile.put( DeviceConfiguration.KEY_22, Boolean.TRUE );
		jp7Profile.put( DeviceConfiguration.KEY_23, Boolean.TRUE );
		jp7Profile.put( DeviceConfiguration.KEY_32, Boolean.TRUE );
		// jp7 extends the jp6 key set with KEY_33, KEY_28 and KEY_34, and KEY_34 is set in no
		// other table.
		jp7Profile.put( DeviceConfiguration.KEY_33, Boolean.TRUE );
		jp7Profile.put( DeviceConfiguration.KEY_28, Boolean.TRUE );
		jp7Profile.put( DeviceConfiguration.KEY_34, Boolean.TRUE );

		// setup SonyEricsson Jp8
		jp8Profile.put( DeviceConfiguration.KEY_NAME, "SonyEricsson JP8" );
		jp8Profile.put( DeviceConfiguration.KEY_FLAG_1, Boolean.TRUE );
		jp8Profile.put( DeviceConfiguration.KEY_FLAG_2, Boolean.TRUE );
		jp8Profile.put( DeviceConfiguration.KEY_FLAG_3, Boolean.TRUE );
		jp8Profile.put( DeviceConfiguration.KEY_18, Boolean.TRUE );
		jp8Profile.put( DeviceConfiguration.KEY_FLAG_4, Boolean.TRUE );
		jp8Profile.put( DeviceConfiguration.KEY_20, Boolean.TRUE );
		jp8Profile.put( DeviceConfiguration.KEY_FLAG_5, Boolean.TRUE );
		jp8Profile.put( DeviceConfiguration.KEY_FLAG_6, Boolean.TRUE );
		jp8Profile.put( DeviceConfiguration.KEY_FLAG_7, Boolean.TRUE );
        jp8Profile.put( DeviceConfiguration.KEY_FLAG_8, Boolean.TRUE );
        jp8Profile.put( DeviceConfiguration.KEY_PERMISSION_HELP, 
                "Highlight Clipiti in your application list and select More -> Permissions. For each permission, choose Select -> Never Ask." );
		jp8Profile.put( DeviceConfiguration.KEY_VIDEO_PATH, "e:/Video/clipiti" );
		jp8Profile.put( DeviceConfiguration.KEY_31, Boolean.TRUE );
		// jp8 differs from jp7 in that KEY_35 takes the place of KEY_16 and KEY_34 is absent;
		// KEY_35 is set in no other table.
		jp8Profile.put( DeviceConfiguration.KEY_15, Boolean.TRUE );
		jp8Profile.put( DeviceConfiguration.KEY_35, Boolean.TRUE );
		jp8Profile.put( DeviceConfiguration.KEY_17, Boolean.TRUE );
		jp8Profile.put( DeviceConfiguration.KEY_22, Boolean.TRUE );
		jp8Profile.put( DeviceConfiguration.KEY_23, Boolean.TRUE );
		jp8Profile.put( DeviceConfiguration.KEY_32, Boolean.TRUE );
		jp8Profile.put( DeviceConfiguration.KEY_33, Boolean.TRUE );
		jp8Profile.put( DeviceConfiguration.KEY_28, Boolean.TRUE );
        
        // setup WTK
        wtkProfile.put( DeviceConfiguration.KEY_NAME, "Wtk" );
        // The wtk table has no KEY_PERMISSION_HELP entry, so getValue(KEY_PERMISSION_HELP) returns
        // null for it and callers must handle that; it also lacks KEY_15, KEY_18 and KEY_20, and
        // is the only table with KEY_36.
        wtkProfile.put( DeviceConfiguration.KEY_FLAG_1, Boolean.TRUE );
        wtkProfile.put( DeviceConfiguration.KEY_FLAG_2, Boolean.TRUE );
        wtkProfile.put( DeviceConfiguration.KEY_FLAG_3, Boolean.TRUE );
        wtkProfile.put( DeviceConfiguration.KEY_FLAG_4, Boolean.TRUE );
        wtkProfile.put( DeviceConfiguration.KEY_FLAG_5, Boolean.TRUE );
        wtkProfile.put( DeviceConfiguration.KEY_FLAG_6, Boolean.TRUE );
        wtkProfile.put( DeviceConfiguration.KEY_FLAG_7, Boolean.TRUE );
        wtkProfile.put( DeviceConfiguration.KEY_FLAG_8, Boolean.TRUE );
        wtkProfile.put( DeviceConfiguration.KEY_17, Boolean.TRUE );
        wtkProfile.put( DeviceConfiguration.KEY_VIDEO_PATH, "root1/clipiti/" );
        wtkProfile.put( DeviceConfiguration.KEY_23, Boolean.TRUE );
        wtkProfile.put( DeviceConfiguration.KEY_16, Boolean.TRUE );
        wtkProfile.put( DeviceConfiguration.KEY_36, Boolean.TRUE );
	}

	/**
	 * The selected profile table, fixed after construction; it is never null once a constructor
	 * returns, because the named constructor throws instead of keeping a failed lookup and "gnr"
	 * is always registered.
	 */
	private Hashtable profile;

	/**
	 * Package-private, so instances are created only from within this package; selects the "gnr"
	 * table, which the static initializer has registered before any constructor can run.
	 */
	DeviceConfiguration()
	{
		profile = (Hashtable) profilesByName.get( "gnr" );
	}

	/**
	 * Looks the code up in profilesByName; an unknown code such as "s40" throws
	 * IllegalArgumentException naming it, and a null code makes Hashtable.get throw
	 * NullPointerException before the check is reached.
	 */
	DeviceConfiguration( final String name )
	{
		this.profile = (Hashtable) profilesByName.get( name );
		if (profile == null)
		{
			throw new IllegalArgumentException( "no such configuration: " + name );
		}
	}

	/**
	 * Returns true only for a present value that is neither Boolean.FALSE nor the marker, so a
	 * String such as the name or video path also counts as supported. For the s40 3rd table,
	 * KEY_FLAG_1 yields TRUE so true, KEY_FLAG_8 yields FALSE so false, KEY_31 yields null so
	 * false, and KEY_VIDEO_PATH yields a String so true.
	 */
	public final boolean supports( final Integer key )
	{
		Object value;
		// The FALSE test compares references, so only the shared Boolean.FALSE instance switches a
		// key off; every table stores the Boolean.TRUE or Boolean.FALSE constants for flags, which
		// keeps this check consistent.
		if ((value = profile.get( key )) != null && value != Boolean.FALSE && value != NO_VALUE_MARKER)
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns the raw stored object, or null when the key is absent; unlike supports it does not
	 * turn Boolean.FALSE into a missing value, and callers must cast the result to String for the
	 * name, help text and path keys.
	 */
	public final Object getValue( final Integer key )
	{
		return profile.get( key );
	}
}
