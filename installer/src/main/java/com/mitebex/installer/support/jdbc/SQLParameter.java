package com.mitebex.installer.support.jdbc;

import java.sql.PreparedStatement;

/**
 * A value bound to one placeholder of a PreparedStatement.
 */
public interface SQLParameter
{
    /**
     * @param index the 1-based placeholder index
     * @param statement the statement to bind into
     */
    void setParameter(int index, PreparedStatement statement) throws Exception;
}
