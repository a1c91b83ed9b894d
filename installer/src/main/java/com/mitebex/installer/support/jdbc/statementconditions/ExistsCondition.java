/*
 * Checks whether a SQL select returns any rows, so that it can serve as a condition.
 * buildCondition makes one from an XML element's text plus its generic attributes. evaluate runs
 * the query on the chosen connection type, sets the satisfied flag from the result, and closes
 * what it opened.
 */
package com.mitebex.installer.support.jdbc.statementconditions;

import com.mitebex.installer.support.jdbc.SQLConnection;
import com.mitebex.installer.support.jdbc.SQLStatement;

import java.sql.ResultSet;
import java.sql.Statement;

import org.jdom.Element;

public class ExistsCondition extends StatementCondition {
    private String selectStatement;

    protected ExistsCondition(String selectStatement) {
        this.setSelectStatement(selectStatement);
        this.setDescription("Exists Condition");
    }

    /**
     * Returns null when the element has no text, so callers must handle a missing condition.
     */
    public static StatementCondition buildCondition(Element conditionElm) {
        ExistsCondition ec;
        String select = conditionElm.getText();
        if (select != null && select.length() > 0) {
            ec = new ExistsCondition(select);
            StatementCondition.parseGenericAttributes(ec, conditionElm);
        } else {
            return null;
        }

        return ec;
    }

    @Override
    public boolean evaluate(SQLConnection connection, SQLConnection.ConnectionType connectionType) throws Exception
    {
        // Reset first so that a null select counts as no rows, which inversion may then turn into
        // true.
        this.setSatisfied(false);

        if (this.getSelectStatement() != null) {
            SQLStatement sqlStatement = new SQLStatement(this.selectStatement, false);

            ResultSet rs = null;
            try {
                rs = connection.executeWithResults(sqlStatement, connectionType);

                // Only the first row is fetched, and any row at all makes the condition true.
                this.setSatisfied(rs.next());
            } finally {
                if (rs != null) {
                    // The statement is fetched before the result set is closed, since the result
                    // set is the only handle to it here.
                    Statement statement = rs.getStatement();
                    statement.close();
                    rs.close();
                }
            }
        }

        // Example: a select that returns no rows gives false, which an inverse condition reports
        // as true.
        if (this.isInverse()) {
            this.setSatisfied(!this.isSatisfied());
        }

        return this.isSatisfied();
    }

    public String getSelectStatement() {
        return selectStatement;
    }

    public void setSelectStatement(String selectStatement) {
        this.selectStatement = selectStatement;
    }
}
