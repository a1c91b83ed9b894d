/*
 * Holds one validated entry naming a script to run: where it lives, which of two database users
 * runs it, whether it is plain SQL or an XML file of statements, optional if and unless values,
 * and a tracking setting. The full constructor rejects a missing path or file, and any user or
 * type outside the two allowed values compared without case, so the getters only ever lowercase an
 * allowed value.
 */
package com.mitebex.installer.support.jdbc;

public class SQLItem {
    public static final String USER_DBA = "admin" ;
    public static final String USER_LOGIN = "alarmpoint" ;

    public static final String TYPE_SQL = "sql" ;
    public static final String TYPE_XML = "xml" ;

    private String path = null ;
	private String file = null ;
	private String user = null ;
	private String type = null ;
    private String iftest = null ;
    private String unless = null ;
    private String track = null ;

	/**
	 * Defaults to the login user and the XML type, whereas the full constructor falls back to SQL
	 * when given a null type.
	 */
	public SQLItem( String path, String filename ) throws Exception {
		this( path, filename, "alarmpoint", "xml", null, null, null ) ;
	}

	public SQLItem( String path, String file, String user, String type, String iftest, String unless, String track ) throws Exception {
		if ( path == null ) {
			throw new Exception( "Path is a required attribute." ) ;
		}
		if ( file == null ) {
			throw new Exception( "Filename is a required attribute." ) ;
		}
		if ( user == null ) {
			user = "alarmpoint" ;
		}
		if ( type == null ) {
			type = "sql" ;
		}
		// The check ignores case, so "ADMIN" passes and is later returned as "admin" by getUser.
		if ( ( user.compareToIgnoreCase( USER_DBA ) != 0 ) && ( user.compareToIgnoreCase( USER_LOGIN ) != 0 )	) {
			throw new Exception( "Invalid user attribute : " + user ) ;
		}
		if ( ( type.compareToIgnoreCase( TYPE_SQL ) != 0 ) && ( type.compareToIgnoreCase( TYPE_XML ) != 0	) ) {
			throw new Exception( "Invalid type attribute : " + type ) ;
		}
		this.path = path ;
		this.file = file ;
		this.user = user ;
		this.type = type ;
        this.iftest = iftest ;
        this.unless = unless ;
        this.track = track ;
	}

    public String getIf() {
        return iftest ;
    }

    public String getUnless() {
        return unless ;
    }

	public String getPath() {
		return path ;
	}

	public String getFile() {
		return file ;
	}

	public String getUser() {
		return user.toLowerCase() ;
	}

	public String getType() {
		return type.toLowerCase() ;
	}

    /**
     * A missing track value counts as tracking; otherwise only yes, on or true in any case do, so
     * "no" or "1" turn it off.
     */
    public boolean isTracking() {
        return( track == null || track.equalsIgnoreCase( "yes" ) || track.equalsIgnoreCase( "on" ) || track.equalsIgnoreCase( "true" ) ) ;
    }
}
