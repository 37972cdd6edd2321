package com.adventnet.appmanager.server.archiver;

/** An archiver run by the server: archiveData() once an hour on the "Archiving" scheduler, shutDown() at stop. */
public interface DataArchiver
{
    void archiveData();

    void shutDown();
}
