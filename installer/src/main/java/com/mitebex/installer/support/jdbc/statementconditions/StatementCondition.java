/*
 * Base of the conditions that gate a statement. Subclasses implement evaluate over an
 * SQLConnection and store the outcome with setSatisfied. This class keeps that outcome, the
 * inverse flag read from the XML element and a free-text description. Nothing here combines
 * inverse with satisfied; they are read separately.
 */
package com.mitebex.installer.support.jdbc.statementconditions;

import com.mitebex.installer.support.jdbc.SQLConnection;

import org.jdom.Element;

/**
 * A condition a statement must meet before it runs. An inverse condition is met when its test
 * fails.
 */
public abstract class StatementCondition {
    private boolean satisfied = false;
    private boolean inverse = false;
    private String description;

    /**
     * Tests the condition over the connection, records the result in satisfied and returns it.
     */
    public abstract boolean evaluate(SQLConnection connection, SQLConnection.ConnectionType connectionType) throws Exception;

    /**
     * Reads what every condition element may carry: inverse="true" (any case) inverts it.
     */
    public static void parseGenericAttributes(StatementCondition condition, Element conditionElm) {
        // A missing attribute gives null, which parseBoolean reads as false, as it does any value
        // other than true in any letter case.
        condition.inverse = Boolean.parseBoolean(conditionElm.getAttributeValue("inverse"));
    }

    public boolean isSatisfied() {
        return satisfied;
    }

    public void setSatisfied(boolean satisfied) {
        this.satisfied = satisfied;
    }

    public boolean isInverse() {
        return inverse;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
