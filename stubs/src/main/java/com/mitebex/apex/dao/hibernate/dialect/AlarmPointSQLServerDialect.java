/*
 * Stand-in for the maker's application code (com.mitebex.apex), which can't be had here: only the
 * members the installer calls.
 */
package com.mitebex.apex.dao.hibernate.dialect;

/** The application's Hibernate dialect for this database; the installer only writes its class name. */
public class AlarmPointSQLServerDialect
{
}
