/*
 * Declares service start and stop, configuration backup and restore, database setup and port
 * change operations, each returning an int.
 */
package com.calvodex.eum.network.datacollection;

public interface CommandExecutor {
    int startOpManager();
    int stopOpManager();
    int restoreConfiguration(String targetLocation);
    int getConfiguratonBackup();
    int initDB();
    int startPgSQL();
    int stopPgSQL();
    int changeWebServerPort();
}
