package com.mitebex.installer.support.jdbc;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A SQL Statement object.  
 */
public class SQLStatement {
  /**
   * Always set by resolveAction() during construction, so getAction() and isTrackable() never see
   * null.
   */
  private String action = null;
  private String statement = null;
  /**
   * Holds the caller's array as given, not a copy, so changes the caller makes to it later show up
   * in setParameters().
   */
  protected SQLParameter[] parameters = null;
  private boolean track = false;
  
  /**
   * Every pattern is matched against the trimmed, upper-cased statement, so the keywords here must
   * be upper case. Captured names come back upper-cased as well.
   */
  private static final String REGEX_UPDATE = "^[\\s]*UPDATE[\\s]+([\\w]+).*$"; // Updates
  // Inserts
  private static final String REGEX_INSERT_INTO = "^[\\s]*INSERT[\\s]+INTO[\\s]+([\\w]+).*$";
  private static final String REGEX_SET_IDENTITY_INSERT = "^[\\s]*SET[\\s]+IDENTITY_INSERT[\\s]+([\\w]+).*$";
  // Databases
  private static final String REGEX_USE_DATABASE = "^[\\s]*USE[\\s]+([\\w]+).*$";
  private static final String REGEX_DROP_DATABASE = "^[\\s]*DROP[\\s]+DATABASE[\\s]+([\\w]+).*$";
  private static final String REGEX_CREATE_SEQUENCE = "^[\\s]*CREATE[\\s]+SEQUENCE[\\s]+([\\w]+).*$";
  private static final String REGEX_CREATE_VIEW = "^[\\s]*CREATE[\\s]+VIEW[\\s]+([\\w]+).*$";
  private static final String REGEX_CREATE_DATABASE = "^[\\s]*CREATE[\\s]+DATABASE[\\s]+([\\w]+).*$";
  private static final String REGEX_CREATE_TABLE = "^[\\s]*CREATE[\\s]+TABLE[\\s]+([\\w]+).*$";
  /**
   * The login and role patterns require the first argument to be single-quoted and to follow the
   * procedure name directly, for example EXEC SP_ADDLOGIN 'APP' gives APP.
   */
  private static final String REGEX_DROP_LOGIN = "^[\\s]*EXEC[\\s]+SP_DROPLOGIN[\\s]+'([\\w]+)'.*$";
  private static final String REGEX_ADD_LOGIN = "^[\\s]*EXEC[\\s]+SP_ADDLOGIN[\\s]+'([\\w]+)'.*$";
  private static final String REGEX_GRANT_DBACCESS = "^[\\s]*EXEC[\\s]+SP_GRANTDBACCESS[\\s]+'([\\w]+)'.*$";
  private static final String REGEX_ADD_ROLEMEMBER = "^[\\s]*EXEC[\\s]+SP_ADDROLEMEMBER[\\s]+'([\\w]+)'.*$";
  private static final String REGEX_DROP_TABLESPACE = "^[\\s]*DROP[\\s]+TABLESPACE[\\s]+([\\w]+).*$";
  private static final String REGEX_CREATE_TABLESPACE = "^[\\s]*CREATE[\\s]+TABLESPACE[\\s]+([\\w]+).*$";
  // Users
  private static final String REGEX_DROP_USER = "^[\\s]*DROP[\\s]+USER[\\s]+\"([\\w]+)\".*$";
  private static final String REGEX_CREATE_USER_SQLSERVER = "^[\\s]*EXEC[\\s]+sp_addlogin[\\s]+'([\\w]+)'.*$";
  /**
   * The Oracle user patterns only match a double-quoted name, for example CREATE USER "APP" gives
   * APP. An unquoted name falls through to the unresolved action.
   */
  private static final String REGEX_CREATE_USER_ORACLE = "^[\\s]*CREATE[\\s]+USER[\\s]+\"([\\w]+)\".*$";
  // Tables
  private static final String REGEX_ALTER_TABLE = "^[\\s]*ALTER[\\s]+TABLE[\\s]+([\\w]+).*$";
  private static final String REGEX_TRUNCATE_TABLE = "^[\\s]*TRUNCATE[\\s]+TABLE[\\s]+([\\w]+).*$";
  // Indexes
  private static final String REGEX_CREATE_UNIQUE_INDEX = "^[\\s]*CREATE[\\s]+UNIQUE[\\s]+INDEX[\\s]+([\\w]+).*$";
  private static final String REGEX_CREATE_INDEX = "^[\\s]*CREATE[\\s]+INDEX[\\s]+([\\w]+).*$";
  private static final String REGEX_ALTER_INDEX = "^[\\s]*ALTER[\\s]+INDEX[\\s]+([\\w]+).*$";
  // Triggers
  private static final String REGEX_TRIGGER_ORACLE = "^[\\s]*CREATE[\\s]+OR[\\s]+REPLACE[\\s]+TRIGGER[\\s]+([\\w]+).*$";
  private static final String REGEX_TRIGGER_SQLSERVER = "^[\\s]*CREATE[\\s]+TRIGGER[\\s]+([\\w]+).*$";
  // Priviledges
  private static final String REGEX_GRANT = "^[\\s]*GRANT[\\s]+.*\"([\\w]+)\"[\\s]*$";
  // Comments
  private static final String REGEX_COMMENT_TABLE = "^[\\s]*COMMENT[\\s]+ON[\\s]+TABLE[\\s]+([\\w]+)[\\s]+IS[\\s]+'(.+)'.*$";
  /**
   * The character between table and column is an unescaped dot, so it matches any single
   * character. Group 1 is the table, group 2 the column and group 3 the comment text.
   */
  private static final String REGEX_COMMENT_COLUMN = "^[\\s]*COMMENT[\\s]+ON[\\s]+COLUMN[\\s]+([\\w]+).([\\w]+)[\\s]+IS[\\s]+'(.+)'.*$";
  // Drops
  private static final String REGEX_DROP_TRIGGER = "^[\\s]*DROP[\\s]+TRIGGER[\\s]+([\\w]+).*$";
  private static final String REGEX_DROP_VIEW = "^[\\s]*DROP[\\s]+VIEW[\\s]+([\\w]+).*$";
  private static final String REGEX_DROP_TABLE = "^[\\s]*DROP[\\s]+TABLE[\\s]+([\\w]+).*$";
  private static final String REGEX_DROP_INDEX = "^[\\s]*DROP[\\s]+INDEX[\\s]+([\\w]+).*$";
  // Stored Procedures
  private static final String REGEX_CREATE_PROCEDURE = "^[\\s]*CREATE[\\s]+PROCEDURE[\\s]+([\\w]+).*$";
  private static final String REGEX_CREATE_PROCEDURE_ORACLE = "^[\\s]*CREATE[\\s]+OR[\\s]+REPLACE[\\s]+PROCEDURE[\\s]+([\\w]+).*$";
  private static final String REGEX_EXECUTE_PROCEDURE_1 = "^[\\s]*CALL[\\s]+([\\w]+).*$";
  private static final String REGEX_EXECUTE_PROCEDURE_2 = "^[\\s]*EXECUTE[\\s]+([\\w]+).*$";
  private static final String REGEX_DROP_PROCEDURE = "^[\\s]*DROP[\\s]+PROCEDURE[\\s]+([\\w]+).*$";
  // Data
  private static final String REGEX_DELETE_ROW = "^[\\s]*DELETE[\\s]+([\\w]+)[\\s]+WHERE.*$";
  // SQL Server Specific
  private static final String REGEX_RENAME_OBJECT = "^[\\s]*SP_RENAME[\\s]+([\\w]+)[\\s]*,[\\s]*([\\w]+).*$";
  /**
   * The greedy ".*" before FROM makes the last FROM win. For example, SELECT COUNT(*) FROM A WHERE
   * ID IN (SELECT ID FROM B) yields B.
   */
  private static final String REGEX_SELECT_COUNT = "^[\\s]*SELECT[\\s]+COUNT[\\s]*\\(\\*\\).*[\\s]+FROM[\\s]+([\\w]+).*$";
  // Anonymous Block
  private static final String REGEX_ANONYMOUS_BLOCK1 = "^[\\s]*BEGIN[\\s].*[\\s]END;??[\\s]*$";
  /**
   * Needs whitespace after the opening keyword and before END. The trailing semicolon is optional.
   */
  private static final String REGEX_ANONYMOUS_BLOCK2 = "^[\\s]*DECLARE[\\s].*[\\s]END;??[\\s]*$";
  // Actions
  // Updates
  private static final String ACTION_UPDATE = "Updating table ";
  // Inserts
  private static final String ACTION_INSERT_INTO = "Inserting record into table ";
  private static final String ACTION_SET_IDENTITY_INSERT = "Setting identity insert ";
  // Databases
  private static final String ACTION_USE_DATABASE = "Using database ";
  private static final String ACTION_DROP_DATABASE = "Dropping database ";
  private static final String ACTION_CREATE_SEQUENCE = "Creating sequence ";
  private static final String ACTION_CREATE_VIEW = "Creating view ";
  private static final String ACTION_CREATE_DATABASE = "Creating database ";
  private static final String ACTION_CREATE_TABLE = "Creating table ";
  private static final String ACTION_DROP_LOGIN = "Dropping login ";
  private static final String ACTION_ADD_LOGIN = "Adding login ";
  private static final String ACTION_GRANT_DBACCESS = "Granting DB Access to ";
  private static final String ACTION_ADD_ROLEMEMBER = "Adding role member ";
  private static final String ACTION_DROP_TABLESPACE = "Dropping tablespace ";
  private static final String ACTION_CREATE_TABLESPACE = "Creating tablespace ";
  // Users
  private static final String ACTION_DROP_USER = "Dropping user ";
  private static final String ACTION_CREATE_USER = "Creating user ";
  // Tables
  private static final String ACTION_ALTER_TABLE = "Altering table ";
  private static final String ACTION_TRUNCATE_TABLE = "Truncating table ";
  // Indexes
  private static final String ACTION_CREATE_UNIQUE_INDEX = "Creating unique index ";
  private static final String ACTION_CREATE_INDEX = "Creating index ";
  private static final String ACTION_ALTER_INDEX = "Altering index ";
  // Triggers
  private static final String ACTION_TRIGGER = "Creating or updating trigger ";
  // Priviledges
  private static final String ACTION_GRANT = "Assigning security priviledges to ";
  // Comments
  private static final String ACTION_COMMENT_TABLE1 = "Adding comment '";
  private static final String ACTION_COMMENT_TABLE2 = "' to table ";
  private static final String ACTION_COMMENT_COLUMN1 = "Adding comment '";
  private static final String ACTION_COMMENT_COLUMN2 = "' to column ";
  private static final String ACTION_COMMENT_COLUMN3 = " of table ";
  // Drops
  private static final String ACTION_DROP_TRIGGER = "Dropping trigger ";
  private static final String ACTION_DROP_VIEW = "Dropping view ";
  private static final String ACTION_DROP_TABLE = "Dropping table ";
  private static final String ACTION_DROP_INDEX = "Dropping index ";
  // Stored Procedures
  private static final String ACTION_CREATE_PROCEDURE = "Creating procedure ";
  private static final String ACTION_EXECUTE_PROCEDURE = "Executing procedure ";
  private static final String ACTION_DROP_PROCEDURE = "Dropping procedure ";
  // Data
  private static final String ACTION_DELETE_ROW_1 = "Deleting row(s) from table ";
  // SQL Server Specific
  private static final String ACTION_RENAME_OBJECT_1 = "Renaming object ";
  private static final String ACTION_RENAME_OBJECT_2 = " to ";
  private static final String ACTION_SELECT_COUNT = "Counting records in: ";
  // Anonymous block, unresolved statements and trailing period
  private static final String ACTION_ANONYMOUS_BLOCK = "Executing anonymous SQL block";
  private static final String ACTION_UNRESOLVED = "Executing SQL Statement.";
  private static final String ACTION_TRAILING_PERIOD = ".";
  
  /**
   * Creates a SQLStatement object.
   * 
   * @param statement The SQL statement.
   * @param track     Indicates if we track this statement.
   */
  public SQLStatement(String statement, boolean track) {
    this(statement, null, null, track);
  }

  /**
   * Creates a SQLStatement object.
   * 
   * @param statement The SQL statement.
   * @param tokens    Tokens to replace in the statement.
   * @param track     Indicates if we track this statement.
   */
  public SQLStatement(String statement, SQLToken[] tokens, boolean track) {
    this(statement, tokens, null, track);
  }
  
  /**
   * Creates a SQLStatement object.
   * 
   * @param statement  The SQL statement.
   * @param parameters The parameters for the PreparedStatement to replace.
   * @param track      Indicates if we track this statement.
   */
  public SQLStatement(String statement, SQLParameter[] parameters, boolean track) {
    this(statement, null, parameters, track);
  }
  
  /**
   * Creates a SQLStatement object.
   * 
   * @param statement  The SQL statement.
   * @param tokens     Tokens to replace in the statement.
   * @param parameters The parameters for the PreparedStatement to replace.
   * @param track      Indicates if we track this statement.
   */
  public SQLStatement(String statement, SQLToken[] tokens, SQLParameter[] parameters, boolean track) {
    this.statement = statement;
    this.parameters = parameters;
    this.track = track;
    // Tokens are replaced before the action is resolved, so the action names the substituted
    // objects. A null statement throws NullPointerException here, in findMatch.
    tokenReplacement(tokens);
    resolveAction();
  }
  
  /**
   * Returns the matches groups for a given regular expression.  Or returns null if nothing matches.  Group 0 is 
   * the whole string and the consecutive groups are the matching groups.
   * 
   * @return Array of match groups or null if nothing is found.
   */
  protected String[] findMatch(String regex) {
    ArrayList<String> groups = new ArrayList<String>();
    // Compiled with DOTALL, so a ".*" tail also matches a statement written over several lines.
    Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
    Matcher matcher = pattern.matcher(this.statement.toUpperCase().trim());
    if (!matcher.matches()) {
      return null;
    } else {
      // Group 0 is the whole upper-cased, trimmed statement, not the original text.
      for (int i=0; i<=matcher.groupCount(); i++)
        groups.add(matcher.group(i));
    }
    return (String[])groups.toArray(new String[0]);
  }
  
  /**
   * Returns true if this statement should be executed, false if not.
   * 
   * @param sqlConnection Used if database specific checks need to be made.
   * @return True if the statement should be executed, false if not.
   */
  public boolean isShouldExecute(SQLConnection sqlConnection) throws Exception {
    // The base class always runs the statement. Subclasses can override this to check the
    // connection first.
    return true;
  }
 
  /**
   * Resolves a description of the action this statement will perform.
   */
  protected void resolveAction() {
    String[] groups = null;
    // The first matching pattern wins. A new pattern that could also match an existing statement
    // form has to go before the branch it should take priority over.
    if ((groups = findMatch(REGEX_UPDATE)) != null) {
      this.action = ACTION_UPDATE + groups[1] + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_INSERT_INTO)) != null) {
      this.action = ACTION_INSERT_INTO + groups[1] + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_SET_IDENTITY_INSERT)) != null) {
      this.action = ACTION_SET_IDENTITY_INSERT + groups[1] + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_USE_DATABASE)) != null) {
      this.action = ACTION_USE_DATABASE + groups[1] + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_DROP_DATABASE)) != null) {
      this.action = ACTION_DROP_DATABASE + groups[1] + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_CREATE_SEQUENCE)) != null) {
      this.action = ACTION_CREATE_SEQUENCE + groups[1] + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_CREATE_VIEW)) != null) {
      this.action = ACTION_CREATE_VIEW + groups[1] + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_CREATE_DATABASE)) != null) {
      this.action = ACTION_CREATE_DATABASE + groups[1] + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_CREATE_TABLE)) != null) {
      this.action = ACTION_CREATE_TABLE + groups[1] + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_DROP_LOGIN)) != null) {
      this.action = ACTION_DROP_LOGIN + groups[1] + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_ADD_LOGIN)) != null) {
      this.action = ACTION_ADD_LOGIN + groups[1] + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_GRANT_DBACCESS)) != null) {
      this.action = ACTION_GRANT_DBACCESS + groups[1] + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_ADD_ROLEMEMBER)) != null) {
      this.action = ACTION_ADD_ROLEMEMBER + groups[1] + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_DROP_TABLESPACE)) != null) {
      this.action = ACTION_DROP_TABLESPACE + groups[1] + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_CREATE_TABLESPACE)) != null) {
      this.action = ACTION_CREATE_TABLESPACE + groups[1] + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_DROP_USER)) != null) {
      this.action = ACTION_DROP_USER + groups[1] + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_CREATE_USER_SQLSERVER)) != null) {
      this.action = ACTION_CREATE_USER + groups[1] + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_CREATE_USER_ORACLE)) != null) {
      this.action = ACTION_CREATE_USER + groups[1] + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_ALTER_TABLE)) != null) {
      this.action = ACTION_ALTER_TABLE + groups[1] + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_TRUNCATE_TABLE)) != null) {
      this.action = ACTION_TRUNCATE_TABLE + groups[1] + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_CREATE_UNIQUE_INDEX)) != null) {
      this.action = ACTION_CREATE_UNIQUE_INDEX + groups[1] + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_CREATE_INDEX)) != null) {
      this.action = ACTION_CREATE_INDEX + groups[1] + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_ALTER_INDEX)) != null) {
      this.action = ACTION_ALTER_INDEX + groups[1] + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_TRIGGER_ORACLE)) != null) {
      this.action = ACTION_TRIGGER + groups[1] + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_TRIGGER_SQLSERVER)) != null) {
      this.action = ACTION_TRIGGER + groups[1] + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_GRANT)) != null) {
      // Takes the last double-quoted identifier at the very end of the statement. For example,
      // GRANT SELECT ON T TO "APP" gives APP. Anything after the closing quote, even a semicolon,
      // stops the match.
      this.action = ACTION_GRANT + groups[1] + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_COMMENT_TABLE)) != null) {
      // The comment text is greedy up to the last single quote and is upper-cased like every
      // capture. Group 2 is the text and group 1 the table.
      this.action = ACTION_COMMENT_TABLE1 + groups[2] + ACTION_COMMENT_TABLE2 + groups[1] + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_COMMENT_COLUMN)) != null) {
      this.action = ACTION_COMMENT_COLUMN1 + groups[3] + ACTION_COMMENT_COLUMN2 + groups[2] + ACTION_COMMENT_COLUMN3 + groups[1] + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_DROP_TRIGGER)) != null) {
      this.action = ACTION_DROP_TRIGGER + groups[1] + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_DROP_VIEW)) != null) {
      this.action = ACTION_DROP_VIEW + groups[1] + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_DROP_TABLE)) != null) {
      this.action = ACTION_DROP_TABLE + groups[1] + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_DROP_INDEX)) != null) {
      this.action = ACTION_DROP_INDEX + groups[1] + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_CREATE_PROCEDURE)) != null) {
      this.action = ACTION_CREATE_PROCEDURE + groups[1] + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_CREATE_PROCEDURE_ORACLE)) != null) {
      this.action = ACTION_CREATE_PROCEDURE + groups[1] + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_EXECUTE_PROCEDURE_1)) != null) {
      this.action = ACTION_EXECUTE_PROCEDURE + groups[1] + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_EXECUTE_PROCEDURE_2)) != null) {
      this.action = ACTION_EXECUTE_PROCEDURE + groups[1] + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_DROP_PROCEDURE)) != null) {
      this.action = ACTION_DROP_PROCEDURE + groups[1] + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_DELETE_ROW)) != null) {
      // Only DELETE <table> WHERE ... matches. DELETE FROM X WHERE ... fails, because FROM is
      // captured and then WHERE is expected.
      this.action = ACTION_DELETE_ROW_1 + groups[1] + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_RENAME_OBJECT)) != null) {
      // Matches SP_RENAME A, B without a leading EXEC. This gives "Renaming object A to B."
      this.action = ACTION_RENAME_OBJECT_1 + groups[1] + ACTION_RENAME_OBJECT_2 + groups[2] + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_SELECT_COUNT)) != null) {
      this.action = ACTION_SELECT_COUNT + groups[1] + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_ANONYMOUS_BLOCK1)) != null) {
      // Neither block form contributes a name, so the action is fixed text.
      this.action = ACTION_ANONYMOUS_BLOCK + ACTION_TRAILING_PERIOD;
    } else if ((groups = findMatch(REGEX_ANONYMOUS_BLOCK2)) != null) {
      this.action = ACTION_ANONYMOUS_BLOCK + ACTION_TRAILING_PERIOD;
    } else {
      // No trailing name or period is added here. The statement is echoed to standard output so
      // unrecognised SQL is still visible.
      this.action = ACTION_UNRESOLVED;
      System.out.println(this.toString());
    }
  }
  
  /**
   * Returns the action for this statement.
   * 
   * @return The action for this statement.
   */
  public String getAction() {
    return action;
  }

  /**
   * Returns the SQL for this statement.
   * 
   * @return The SQL for this statement.
   */
  public String getStatement() {
    return statement;
  }

  /**
   * Returns the SQLParameter objects for this statement.
   * 
   * @return The SQLParameter objects for this statement, or null if there are none.
   */
  public SQLParameter[] getParameters() {
    return parameters;
  }

  /**
   * Replaces all instances of tokens within the statement with the token value(s).
   * 
   * @param tokens Tokens to search and replace within the statement.
   */
  protected void tokenReplacement(SQLToken[] tokens) {
    // No tokens leaves the statement unchanged.
    if (tokens == null) {
      return;
    }
    for (int i=0; i<tokens.length; i++) {
      // Tokens apply in array order, each on the result of the previous ones. A value that
      // contains a later token's placeholder is therefore replaced again.
      statement = tokens[i].replaceAll(statement);
    }
  }
  
  /**
   * Returns a string representation of this SQLStatement.
   * 
   * @return A string representation of this SQLStatement.
   */
  public String toString() {
    return "Action[" + action + "] Statement[" + statement + "]";
  }

  /**
   * Sets the values for the prepared statement based on the passed in parameters.
   * 
   * @param statement PreparedStatement object to populate.
   */
  public void setParameters(PreparedStatement statement) throws Exception {
    // Calling this without parameters is an error rather than a no-op. Callers should check
    // getParameters() for null first.
    if (statement == null) {
      throw new Exception("PreparedStatement object is null.");
    } else if (this.parameters == null) {
      throw new Exception("SQLStatement has no parameters.");
    }
    // An empty array sets nothing.
    for (int i=0; i<this.parameters.length; i++) {
      // JDBC parameter indexes start at 1, so array element i fills placeholder i+1.
      this.parameters[i].setParameter(i+1, statement);
    }
  }

  /**
   * Returns true if this statement should be tracked, or false if not.
   * 
   * @return True if this statement should be tracked, or false if not.
   */
  public boolean isTracking() {
    return this.track;
  }
  
  /**
   * Returns false for statements creating triggers, views or procedures, true otherwise.
   * 
   * @return True if this statement can be tracked, false if not.
   */
  public boolean isTrackable() {
    // Tested on the action text. The trigger phrase covers both trigger patterns, and the
    // create-procedure phrase covers both procedure patterns. Captured names are upper-cased, so
    // they can never contain these mixed-case phrases. Only the action prefix decides the result.
    // Drops of triggers, views or procedures stay trackable.
    return (this.action.indexOf(ACTION_TRIGGER.toString()) == -1) &&
        (this.action.indexOf(ACTION_CREATE_VIEW.toString()) == -1) &&
        (this.action.indexOf(ACTION_CREATE_PROCEDURE.toString()) == -1);
  }
}
