/*
 * Checks how script files become lists of statements. A plain SQL script is split at terminators,
 * with comments dropped, tokens replaced and an action text given to each statement. An XML script
 * yields statements that carry parameters and exists conditions. The XML statements are then run
 * twice on an in-memory H2 database through a SQL Server context and a connection, to show which
 * conditional inserts run on the repeat.
 */
package com.mitebex.installer.support.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SQLPackageTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the text as UTF-8 and returns the parent folder, which the package constructors take
     * as the path beside the file name.
     */
    private String write(String name, String text) throws Exception
    {
        File file = folder.newFile(name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file.getParent();
    }

    @Test
    public void sqlScriptIsSplitIntoStatementsWithTokensReplaced() throws Exception
    {
        // The script holds line and block comments, a semicolon inside a block comment and one
        // inside a quoted value, a trigger whose body holds semicolons and ends at a slash line,
        // and a last statement with no terminator.
        String path = write("1.sql",
            "-- a comment\n"
          + "/* a block\n"
          + "   comment; not a statement\n"
          + " */\n"
          + "/* a note closed on its line */\n"
          + "CREATE TABLE T_$USER_DATABASE_DB_NAME$ (ID INT,\n"
          + "  NAME VARCHAR(20));\n"
          + "COMMIT;\n"
          + "\n"
          + "/* a note closed\n"
          + "   at the end of its text */\n"
          + "insert into T_X values (1, 'a;b');\n"
          + "CREATE OR REPLACE TRIGGER TRG_X BEFORE INSERT ON T_X\n"
          + "BEGIN\n"
          + "  :NEW.NAME := 'a/b';\n"
          + "END;\n"
          + "/\n"
          + "UPDATE T_X SET NAME = 'z'");
        // The token's pattern matches the placeholder in the CREATE TABLE line, and its
        // replacement text lands as written, giving T_X$1.
        SQLToken[] tokens = { SQLBuilder.newToken("\\x24USER_DATABASE_DB_NAME\\x24", "X$1") };

        SQLPackage pkg = new SQLPackage(path, "1.sql", "alarmpoint", "sql", false, tokens);

        // The four statements are the CREATE TABLE, the insert, the trigger and the update; the
        // COMMIT yields none. The two CREATE TABLE lines are joined with a single space.
        assertEquals(4, pkg.getStatementCount());
        assertEquals("CREATE TABLE T_X$1 (ID INT, NAME VARCHAR(20))", pkg.getStatement(0).getStatement().trim());
        // The action text names T_X, not the replaced T_X$1.
        assertEquals("Creating table T_X.", pkg.getStatement(0).getAction());
        assertEquals("Inserting record into table T_X.", pkg.getStatement(1).getAction());
        // The trigger keeps its inner semicolons and the slash inside its quoted text, and only
        // the slash line ends it; its lines are joined into one.
        assertTrue(pkg.getStatement(2).getStatement().contains(":NEW.NAME := 'a/b'; END;"));
        assertEquals("Creating or updating trigger TRG_X.", pkg.getStatement(2).getAction());
        // Tracking and trackability differ: the constructor flag sets tracking, while a trigger is
        // never trackable.
        assertFalse(pkg.getStatement(2).isTrackable());
        // the last statement has no terminator and still counts
        assertEquals("Updating table T_X.", pkg.getStatement(3).getAction());

        // tracking asked for by the shorter constructors reaches the statements
        assertTrue(new SQLPackage(path, "1.sql", "alarmpoint", "sql", true).getStatement(0).isTracking());
        assertTrue(new SQLPackage(path, "1.sql", "alarmpoint", true).getStatement(0).isTracking());
    }

    @Test
    public void xmlScriptRunsClobParametersAndExistsConditions() throws Exception
    {
        String path = write("2.xml",
            "<sql>\n"
          + " <sql-execute>CREATE TABLE NOTES (BODY CLOB)</sql-execute>\n"
          + " <sql-execute>INSERT INTO NOTES VALUES (?)<sql-param type=\"clob\">long text</sql-param></sql-execute>\n"
          + " <sql-execute>INSERT INTO NOTES VALUES ('again')\n"
          + "  <conditions><exists>SELECT * FROM NOTES WHERE BODY = 'again'</exists></conditions></sql-execute>\n"
          + " <sql-execute>INSERT INTO NOTES VALUES ('once')\n"
          + "  <conditions><exists inverse=\"true\">SELECT * FROM NOTES WHERE BODY = 'once'</exists></conditions></sql-execute>\n"
          + " <sql-execute>CREATE VIEW NOTES_V AS\n  SELECT BODY FROM NOTES</sql-execute>\n"
          + "</sql>\n");
        // An XML script is accepted with a null token array.
        SQLPackage pkg = new SQLPackage(path, "2.xml", "alarmpoint", "xml", true, null);
        assertEquals(5, pkg.getStatementCount());
        // A statement with a conditions element becomes a ConditionalSQLStatement and keeps the
        // tracking flag given to the constructor.
        assertTrue(pkg.getStatement(2) instanceof ConditionalSQLStatement);
        assertTrue(pkg.getStatement(2).isTracking());
        // a statement written over lines is still named, and a view is not trackable
        assertEquals("Creating view NOTES_V.", pkg.getStatement(4).getAction());
        assertFalse(pkg.getStatement(4).isTrackable());

        // The SQL Server context loads the H2 driver and carries an in-memory URL, so the
        // statements run with no external server.
        SQLServerContext context = new SQLServerContext(0, "H2", getClass().getClassLoader(), "org.h2.Driver", "jdbc:h2:mem:");
        context.load();
        context.setConnectString("jdbc:h2:mem:xmlscript");
        SQLConnection connection = new SQLConnection(context, "", "", "sa", "", SQLConnection.ConnectionType.CONNECTION_ALARMPOINT);
        // The first pass runs statements 0 to 3, creating the table, and the second skips the
        // CREATE TABLE and repeats 1 to 3. The view at index 4 is never run.
        for (int run = 0; run < 2; run++)
            for (int i = (run == 0 ? 0 : 1); i < 4; i++)
                connection.execute(pkg.getStatement(i), SQLConnection.ConnectionType.CONNECTION_ALARMPOINT);

        ResultSet rs = connection.executeWithResults(new SQLStatement(
            "SELECT BODY, COUNT(*) FROM NOTES GROUP BY BODY ORDER BY BODY", false), SQLConnection.ConnectionType.CONNECTION_ALARMPOINT);
        // Rows are joined as body=count, each followed by a space, in body order.
        StringBuilder rows = new StringBuilder();
        while (rs.next())
            rows.append(rs.getString(1)).append('=').append(rs.getInt(2)).append(' ');
        connection.close();
        // 'again' never exists before its insert; the inverse 'once' runs only the first time
        assertEquals("long text=2 once=1 ", rows.toString());
    }
}
