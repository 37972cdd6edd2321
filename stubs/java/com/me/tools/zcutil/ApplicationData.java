// Replacement for the usage-tracking client's ApplicationData: the records of several forms sent together.
package com.me.tools.zcutil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ApplicationData
{
    private final List<Object[]> records = new ArrayList<Object[]>();

    public void addRecord(String form, Properties record)
    {
        records.add(new Object[] {form, record});
    }

    List<Object[]> getRecords()
    {
        return records;
    }
}
