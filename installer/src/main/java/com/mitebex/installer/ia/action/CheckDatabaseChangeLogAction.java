package com.mitebex.installer.ia.action;

import com.mitebex.installer.database.DB2DatabaseUtilities;
import com.mitebex.installer.database.DatabaseUtilities;
import com.mitebex.installer.database.OracleDatabaseUtilities;
import com.mitebex.installer.database.SQLServerDatabaseUtilities;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

/** 
 * Installer Action that checks whether the incoming installer's version is less
 * than or equal to the DatabaseChange log already in the user's database.
 * 
 */
public class CheckDatabaseChangeLogAction extends CustomCodeActionCommon {

    /**
     * Each database type keeps its own ID so that they can differ, even though all three hold the
     * same value.
     */
    private static final String ORACLE_CHANGELOG_ID = "41x-16-1";
    private static final String DB2_CHANGELOG_ID = "41x-16-1";
    private static final String SQLSERVER_CHANGELOG_ID = "41x-16-1";

    private static final String DATABASE_PATCHED = "$DATABASE_PATCHED$";
    private static final String USER_DATABASE_UTILITIES = "$USER_DATABASE_UTILITIES$";

    /**
     * Installer Action that checks whether the incoming installer's version is
     * less than or equal to the DatabaseChange log already in the user's
     * database.
     * 
     * Sets the system variable $DATABASE_PATCHED$ to true if the change log
     * is present in the user's database, or to false if the check fails.
     * 
     * @param installerProxy
     * @throws InstallException
     */
    public void install(InstallerProxy installerProxy) throws InstallException {

	// The variable is expected to hold a DatabaseUtilities subclass; the instanceof chain below
	// picks the change log ID from its concrete type.
	DatabaseUtilities databaseUtilities = (DatabaseUtilities) installerProxy
		.getVariable(USER_DATABASE_UTILITIES);

	try {
	    String changeLogId = null;

	    // A null variable fails every instanceof test, so it ends in the IllegalStateException
	    // below and DATABASE_PATCHED becomes false.
	    if (databaseUtilities instanceof OracleDatabaseUtilities) {
		changeLogId = ORACLE_CHANGELOG_ID;
	    } else if (databaseUtilities instanceof DB2DatabaseUtilities) {
		changeLogId = DB2_CHANGELOG_ID;
	    } else if (databaseUtilities instanceof SQLServerDatabaseUtilities) {
		changeLogId = SQLSERVER_CHANGELOG_ID;
	    }

	    if (null == changeLogId) {
		throw new IllegalStateException(
			"Could not figure out which database type is used.");
	    }

	    // If the change log is absent, no exception is thrown and DATABASE_PATCHED keeps whatever
	    // value it already had.
	    if (databaseUtilities.changeLogIsPresent(changeLogId)) {
		installerProxy.setVariable(DATABASE_PATCHED, true);
	    }
	} catch (Exception e) {
	    // Any failure, including an unrecognized database type or an error from the lookup, marks
	    // the database as not patched and records the error.
	    installerProxy.setVariable(DATABASE_PATCHED, false);
	    propertyManager.logAndSetError(e);
	}
    }

    @SuppressWarnings("unused")
    /**
     * Nothing to uninstall, so installer does nothing here.
     */
    public void uninstall(UninstallerProxy uninstallerProxy)
	    throws InstallException {
    }

    public String getInstallStatusMessage() {
	return "Checking to see if database is patched to a version greater than the installer.";
    }

    public String getUninstallStatusMessage() {
	return "Nothing to uninstall";
    }

}
