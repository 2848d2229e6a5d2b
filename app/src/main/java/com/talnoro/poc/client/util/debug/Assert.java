package com.talnoro.poc.client.util.debug;

/**
 * An assert class to make sure things are ok
 */
public final class Assert {

	/**
	 * The logger for this
	 */
	private static Logger log = Logger.getLogger("Gen");
	
	/**
	 * Logs a message if the condition does not hold.
	 * @param b true if assert should pass
	 * @param m the message to log if the assert fails
	 */
	public static void check(boolean b, String m) 
	{
		// A failed check is only logged. Execution goes on and nothing is thrown.
		if( !b ) 
		{
			log.error("assert failed "+m);
		}
	}

	/**
	 * Checks that a value is not null
	 * @param value The value to check
	 * @param name The name of the value
	 */
	public static void checkNotNull(Object value, String name) {
		if( value == null ) {
			// Only logs the failure. name appears only in the message.
			log.error("assert failed - is null ("+name+")");
		}
	}
}
