/*
 * Holds the text of each message logged during a patch database update. Each constant's text is a
 * MessageFormat pattern, and {0}, where present, takes one argument such as a path, a mutex table
 * name or an error.
 */
package com.mitebex.installer.database;

public enum LogMessages implements com.mitebex.foundation.log.LogMessages {


    CANNOT_DELETE_FOLDER("Cannot delete path: {0}"),


    DATABASE_PATCH_VERSION_QUERY_FAILED("Failed to establish the patch version of the installed DB: {0}"),
    DATABASE_UPDATE_FAILED("Failed to run update database script. Error: {0}"),
    DATABASE_UPDATE_FILE_DELETED("The database update scripts have been successfully processed and deleted."),
    DATABASE_UPDATE_FILE_DELETE_FAILED("The database update scripts cannot be deleted."),
    MUTEX_ACQUIRING("Acquiring patch update MUTEX."),
    MUTEX_ACQUIRED("Acquired patch update MUTEX."),
    MUTEX_OVERRIDE("MUTEX table overrided to {0}."),
    MUTEX_RELEASED("Patch update MUTEX released."),
    UNKNOWN_DBMS("Unknown database connection found during attempt at patch Database update."),;

    private String logMessage;


    /**
     * The text is fixed at construction, because the only setter is private and is called only
     * from here.
     */
    LogMessages(String logMessage) {
        setLogMessage(logMessage);
    }

    public String getLogMessage() {
        return logMessage;
    }

    private void setLogMessage(String logMessage) {
        this.logMessage = logMessage;

    }
}
