/*
 * Immutable holder whose values are stored as given.
 */
package com.calvodex.appmanager.diagnostics.objects;

/** One result of a diagnostic: id, message, description, severity (1 failure, 4 warning, 5 clear) and time. */
public class DiagnosticsData
{
    private final String id;
    private final String message;
    private final String description;
    private final int severity;
    private final long time;

    public DiagnosticsData(String id, String message, String description, int severity, long time)
    {
        this.id = id;
        this.message = message;
        this.description = description;
        this.severity = severity;
        this.time = time;
    }

    public String getId()
    {
        return id;
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * time is read as epoch milliseconds and printed through Date in the JVM's default time zone.
     * The description is left out of this text, so for example id "db", severity 4 gives "db
     * severity 4 at <date>: message".
     */
    @Override
    public String toString()
    {
        return id + " severity " + severity + " at " + new java.util.Date(time) + ": " + message;//No I18N
    }
}
