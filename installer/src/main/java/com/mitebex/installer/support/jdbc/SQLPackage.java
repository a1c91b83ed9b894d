/*
 * Turns one script file into an ordered array of statements for a given user. For the SQL type the
 * constructor reads the file as UTF-8 lines, and separateQueries splits them into statements,
 * keeping trigger, procedure, function and anonymous BEGIN or DECLARE blocks whole until a line
 * ending in a slash. Any other type is read as an XML document in which each sql-execute element
 * becomes one statement, with clob parameters and exists conditions. The statements are built once
 * in the constructor and then read by index, and the track flag is handed to every one.
 */
package com.mitebex.installer.support.jdbc;

import com.mitebex.installer.support.io.FileUtils;
import com.mitebex.installer.support.jdbc.statementconditions.ExistsCondition;
import com.mitebex.installer.support.jdbc.statementconditions.StatementCondition;
import com.mitebex.installer.support.xml.JDOMDocument;

import java.util.ArrayList;
import java.util.Iterator;

import org.jdom.Element;

public class SQLPackage {

    private static final String CONDITIONS_TAG = "conditions" ;
    private static final String EXISTS_TAG = "exists" ;

	private SQLStatement[] statements = null ;
    private String filePath = null, fileName = null, user = null, type = null ;
    private boolean track = false ;

    private static final String REGEX_COMMIT = "^[\\s]*COMMIT[\\s]*;[\\s]*$" ;
	private static final String REGEX_COMMENT = "^[\\s]*--.*$" ;
    private static final String REGEX_BLOCK_COMMENT_START = "^[\\s]*/[*].*$" ;
    private static final String REGEX_BLOCK_COMMENT_END = "^[\\s]*[*]/.*$" ;
    private static final String REGEX_BLOCK_COMMENT_TRAILING_END = "^.*[*]/[\\s]*$" ;
    private static final String REGEX_BLOCK_COMMENT_CLOSED = "^[\\s]*/[*].*[*]/.*$" ;
    private static final String REGEX_WHITESPACE = "^[\\s]*$" ;
	private static final String REGEX_STATEMENT_END = "^.*;[\\s]*$" ;
	private static final String REGEX_BLOCK_END = "^.*/[\\s]*$" ;
	private static final String REGEX_STATEMENT_REMOVAL = "[\\s]" ;
    private static final String REGEX_BLOCK_REMOVAL = "[\\s]|/[\\s]*$" ;
	private static final String REGEX_BLOCK_TRIGGER = "^[\\s]*CREATE[\\s]+(?:OR[\\s]+REPLACE[\\s]+)?(?:TRIGGER)[\\s]+([\\w]+).*$" ;
	private static final String REGEX_BLOCK_PROCEDURE = "^[\\s]*CREATE[\\s]+(?:OR[\\s]+REPLACE[\\s]+)?(?:PROCEDURE)[\\s]+([\\w]+).*$" ;
	private static final String REGEX_BLOCK_FUNCTION = "^[\\s]*CREATE[\\s]+(?:OR[\\s]+REPLACE[\\s]+)?(?:FUNCTION)[\\s]+([\\w]+).*$" ;
	private static final String REGEX_BLOCK_ANONYMOUS = "^[\\s]*BEGIN[\\s]*$" ;
    private static final String REGEX_BLOCK_ANONYMOUS_DECLARE = "^[\\s]*DECLARE[\\s]*$" ;

    private static final String STR_SINGLE_SPACE = " " ;

    public static final int INT_GROUPID_1 = 1 ;

    public SQLPackage( String filePath, String fileName, String user, String type, boolean track, SQLToken[] tokens ) throws Exception {
        this.filePath  = filePath ;
        this.fileName = fileName ;
        this.user = user ;
        this.type = type ;
        this.track = track ;

        // Only a type equal to sql, ignoring case, is parsed as text; every other value, including
        // xml, goes to the XML reader, and type must not be null.
        if ( this.type.compareToIgnoreCase( SQLItem.TYPE_SQL ) == 0 ) {
            statements = separateQueries( FileUtils.stringArrayFromFile( filePath, fileName, "UTF-8" ), tokens ) ;
        } else {
            statements = separateXMLQueries( tokens ) ;
        }
	}

    public SQLPackage( String filePath, String fileName, String user, String type, boolean track ) throws Exception {
        this( filePath, fileName, user, type, track, null ) ;
    }

	public SQLPackage( String filePath, String fileName, String user, boolean track ) throws Exception {
        this( filePath, fileName, user, SQLItem.TYPE_SQL, track, null ) ;
    }

	public int getStatementCount() {
		return statements.length ;
	}

	/**
	 * Valid indexes run from zero to getStatementCount() minus one; an index at or above the count
	 * throws this checked Exception.
	 */
	public SQLStatement getStatement( int index ) throws Exception {
		if( index >= statements.length ) {
			throw new Exception( "Invalid statement index." ) ;
		}
		return statements[ index ] ;
	}

    /**
     * Walks the lines once, gathering text until an end line is seen. Matching uses an uppercased
     * copy so keywords match in any case, while the stored text keeps its original case. The
     * rawSQL array is rewritten in place.
     */
    protected SQLStatement[] separateQueries( String[] rawSQL, SQLToken[] tokens ) {
		ArrayList statementList = new ArrayList() ;
		StringBuffer statement = new StringBuffer() ;
		boolean isBlock = false ;
		boolean inBlockComment = false ;

		String sql = null ;
		for( int count = 0; count < rawSQL.length; ++count ) {
			sql = rawSQL[ count ].toUpperCase() ;

            if ( sql.matches( REGEX_BLOCK_COMMENT_START ) ) {
                // a comment closed on its opening line leaves the following lines as they are
                inBlockComment = !sql.matches( REGEX_BLOCK_COMMENT_CLOSED ) ;
                continue ;
            } else if ( sql.matches( REGEX_BLOCK_COMMENT_END ) || ( inBlockComment && sql.matches( REGEX_BLOCK_COMMENT_TRAILING_END ) ) ) {
                inBlockComment = false ;
                continue ;
            } else if ( sql.matches( REGEX_COMMIT ) ||
                        sql.matches( REGEX_COMMENT ) ||
                        sql.matches( REGEX_WHITESPACE ) ||
                        inBlockComment ) {
                // comments, whitespace, commits and text in block comments are skipped
                continue ;
            }

            // Once a block starts, isBlock stays set until its end line, so later lines are not
            // rechecked; "CREATE OR REPLACE TRIGGER T1 ..." or a line holding only BEGIN starts a
            // block.
            if ( !isBlock ) {
                if ( sql.matches( REGEX_BLOCK_TRIGGER ) ||
                        sql.matches( REGEX_BLOCK_PROCEDURE ) ||
                        sql.matches( REGEX_BLOCK_FUNCTION ) ||
                        sql.matches( REGEX_BLOCK_ANONYMOUS ) ||
                        sql.matches( REGEX_BLOCK_ANONYMOUS_DECLARE ) ) {
                    isBlock = true ;
                }
            }

            if ( isBlock ) {
                // Inside a block, semicolons are kept and the slash ending a line becomes a space.
                // For example, "/" becomes " ", "END;" stays "END;" and "'a/b'" stays "'a/b'".
                rawSQL[ count ] = rawSQL[ count ].replaceAll( REGEX_BLOCK_REMOVAL, STR_SINGLE_SPACE ) ;
            } else {
                // Each whitespace character becomes one space and a single trailing semicolon is
                // stripped after trimming, so "  SELECT 1;" becomes "SELECT 1".
                rawSQL[ count ] = rawSQL[ count ].replaceAll( REGEX_STATEMENT_REMOVAL, STR_SINGLE_SPACE ) ;
                if( rawSQL[ count ].trim().endsWith( ";" ) ) {
                    rawSQL[ count ] = rawSQL[ count ].trim().substring( 0, rawSQL[ count ].trim().length() - 1 ) ;
                }
            }
   			// The added space keeps words on adjacent lines apart once a multi-line statement is
   			// joined into one line.
   			statement.append( rawSQL[ count ] + STR_SINGLE_SPACE ) ;

			// The end test uses the uppercased original line, not the rewritten one. A plain
			// statement ends at a line whose last non-space character is a semicolon, and a block
			// at one ending in a slash, so a trigger's "END;" does not end it but a following "/"
			// line does.
			if( ( isBlock && sql.matches( REGEX_BLOCK_END ) ) || ( !isBlock && sql.matches( REGEX_STATEMENT_END ) ) ) {
				statementList.add( new SQLStatement( statement.toString(), tokens, null, isTracking() ) ) ;
				statement.delete( 0, statement.length() ) ;
				// Reset so the next statement is checked afresh for a block start.
				isBlock = false ;
			}
		}

		// Keeps text that no end line closed, such as an unterminated block or a last statement
		// without a semicolon.
		if( statement.length() > 0 ) {
			statementList.add( new SQLStatement( statement.toString(), tokens, null, isTracking() ) ) ;
		}

		return (SQLStatement[])statementList.toArray( new SQLStatement[0] ) ;
	}

    /**
     * Each sql-execute child of the root gives one statement, in document order: its own text is
     * the SQL, its sql-param children become parameters, and the exists children of its first
     * conditions element become conditions. A statement with at least one condition becomes a
     * ConditionalSQLStatement, which is not given the tokens; the others are.
     */
    protected SQLStatement[] separateXMLQueries( SQLToken[] tokens ) throws Exception {
        ArrayList statementList = new ArrayList() ;

        JDOMDocument document = new JDOMDocument( FileUtils.normalizePath( filePath ) + fileName ) ;
        for ( Iterator executes = document.getRootElement().getChildren( "sql-execute" ).iterator(); executes.hasNext(); ) {
            ArrayList statementConditions = new ArrayList() ;
            ArrayList parameterList = new ArrayList() ;
            Element execute = ( Element )executes.next() ;
            String statement = execute.getText() ;
            Element parameter = null ;
            for ( Iterator parameters = execute.getChildren( "sql-param" ).iterator(); parameters.hasNext(); ) {
                parameter  = (Element)parameters.next() ;
                parameterList.add( createParameter( parameter.getText(), parameter.getAttributeValue( "type" ) ) ) ;
            }
            // only the first conditions element is used
            Iterator conditionsIter = execute.getChildren( CONDITIONS_TAG ).iterator() ;
            if ( conditionsIter.hasNext() ) {
                Element conditions = ( Element ) conditionsIter.next() ;
                for ( Iterator conditionsElmIter = conditions.getChildren().iterator(); conditionsElmIter.hasNext(); ) {
                    Element conditionElm = ( Element ) conditionsElmIter.next() ;
                    // Children with other names are ignored, and a null result from buildCondition
                    // adds nothing.
                    if ( conditionElm.getName().equals( EXISTS_TAG ) ) {
                        StatementCondition sc = ExistsCondition.buildCondition( conditionElm ) ;
                        if ( sc != null ) {
                            statementConditions.add( sc ) ;
                        }
                    }
                }
            }
            // An empty parameter list is passed on as null rather than as an empty array.
            SQLParameter[] params = ( parameterList.size() == 0 ) ? null : ( SQLParameter[] )parameterList.toArray( new SQLParameter[0] ) ;

            SQLStatement stmt ;
            if ( statementConditions.size() > 0 ) {
                stmt = new ConditionalSQLStatement( statement, params, statementConditions, isTracking() ) ;
            } else {
                stmt = new SQLStatement( statement, tokens, params, isTracking() ) ;
            }

            statementList.add( stmt ) ;
        }

        return (SQLStatement[])statementList.toArray( new SQLStatement[0]	) ;
    }

    /**
     * Only clob is accepted, ignoring case; any other type throws, which ends construction of the
     * whole package.
     */
    protected SQLParameter createParameter( String value, String type ) throws Exception {
        if( type.compareToIgnoreCase( "clob" ) == 0 ) {
            return new ClobParameter( value ) ;
        }

        throw new Exception( "Unrecognized sql-param item." ) ;
    }

	public String getFilePath() {
		return filePath ;
	}

	public String getFileName() {
		return fileName ;
	}

	/**
	 * Lowercased on read; this class stores the user as given and does not validate it.
	 */
	public String getUser() {
		return user.toLowerCase() ;
	}

    public boolean isTracking() {
        return track ;
    }
}
