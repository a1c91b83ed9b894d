package com.mitebex.installer.support.jdbc;

import com.mitebex.installer.support.jdbc.statementconditions.StatementCondition;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * A statement that runs only when every condition is satisfied.
 */
public class ConditionalSQLStatement extends SQLStatement
{
	private List<StatementCondition> conditions;
	/**
	 * The connection type passed to each condition when it is evaluated
	 */
	private SQLConnection.ConnectionType connectionType = SQLConnection.ConnectionType.CONNECTION_ALARMPOINT;

	public ConditionalSQLStatement(String statement,
		SQLParameter[] parameters,
		List<StatementCondition> conditions,
		boolean track
		)
	{
		super(statement,track);
		this.parameters = parameters;
		this.setConditions(conditions);
	}

	@Override
	public boolean isShouldExecute(SQLConnection sqlConnection) throws Exception
	{
		// Conditions are checked in list order, and checking stops at the first unsatisfied one.
		// An empty list runs the statement, and a null list throws.
		for(StatementCondition condition : getConditions())
		{
			condition.evaluate(sqlConnection,getConnectionType());
			if(!condition.isSatisfied())
			{
				Logger l = Logger.getLogger(getClass());
				StringBuilder sb = new StringBuilder();
				sb.append("Statement '");
				sb.append(getStatement().trim());
				sb.append("' was not executed because condition '");
				sb.append(condition.getDescription());
				sb.append("' was not satisfied.");
				l.warn(sb.toString());
				return (false);
			}
		}
		return (true);
	}

	public List<StatementCondition> getConditions()
	{
		return (conditions);
	}

	public void setConditions(List<StatementCondition> conditions)
	{
		this.conditions = conditions;
	}

    public SQLConnection.ConnectionType getConnectionType()
    {
        return (connectionType);
    }

    public void setConnectionType(SQLConnection.ConnectionType connectionType)
    {
        this.connectionType = connectionType;
    }
}
