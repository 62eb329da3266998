/*
 * Maps the four numeric error levels to short message tags and provides a logging entry point
 * whose body is empty, so calls to it produce no output.
 */
package com.lorvevel.android.lib.util.logger;

public class LorvevelLogger {
	
	private static final  	String 			TAG 				= "P-AudioConnect-LorvevelLibrary";
	
	/**
	 * Level codes step by ten from debug to error, and getErrLevelString matches only these four
	 * exact values.
	 */
	public static final	int     ERRLEVEL_DEBUG      = 10;
    public static final	int 	ERRLEVEL_INFO       = 20;
    public static final int     ERRLEVEL_WARNING    = 30;
    public static final	int 	ERRLEVEL_ERROR      = 40;
    
    private static final String	MSG_TAG_DEBUG   	= "[DBG]";
    private static final String	MSG_TAG_INFO    	= "[INF]";
    private static final String	MSG_TAG_WARNING 	= "[WAR]";
    private static final String	MSG_TAG_ERROR   	= "[ERR]";
    private static final String	MSG_TAG_UNKNOWN 	= ":?:";
	
    private static LorvevelLogger 	LorvevelLogger = null;

    
    /**
     * Returns the held instance when the static field is set, and otherwise constructs and returns
     * a new logger.
     */
    public static LorvevelLogger getInstance() {
		
		if (LorvevelLogger == null) {
			return new LorvevelLogger();
		}
		
		return LorvevelLogger;
	}
	

	private LorvevelLogger () {
	}
	
	/**
	 * Any value other than 10, 20, 30 or 40, for example 25, falls to the default branch and
	 * yields the unknown tag.
	 */
	private String getErrLevelString(int errLevel) {
		
		String ret = MSG_TAG_UNKNOWN;
		
		switch (errLevel) {
		
		case ERRLEVEL_DEBUG:
			ret = MSG_TAG_DEBUG;
			break;
		case ERRLEVEL_INFO:
			ret = MSG_TAG_INFO;
			break;
		case ERRLEVEL_WARNING:
			ret = MSG_TAG_WARNING;
			break;
		case ERRLEVEL_ERROR:
			ret = MSG_TAG_ERROR;
			break;
		default :
			break;
		}
		
		return ret;
		
	}

	/**
	 * All three arguments are ignored, so null class or function names have no effect.
	 */
	public void debugLog(final int errLevel, final String strClassName, final String strFuncName) {
		// Logging is disabled.
	}

}
