package com.adventnet.appmanager.server.reporting;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import com.adventnet.nms.util.NmsUtil;
import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.appmanager.util.FormatUtil;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

/** Writes reports as PDF files under working/pdf of the product home. */
public class GeneratePDF
{
    /**
     * The monitor group changes of a discovery (details: discoveryName, startTime, endTime, groupChangeDetails with
     * associations, deassociations and addedSubMGs): one table of group, change and monitor. Returns the file's path.
     */
    public String generatePdfForMonitorGroupChanges(Document document, Map details) throws Exception
    {
        File dir = new File(NmsUtil.AIM_ROOT, "working" + File.separator + "pdf");//No I18N
        dir.mkdirs();
        File file = new File(dir, "MonitorGroupChanges_" + System.currentTimeMillis() + ".pdf");//No I18N
        JSONObject changes = (JSONObject) details.get("groupChangeDetails");//No I18N
        try (FileOutputStream out = new FileOutputStream(file))
        {
            PdfWriter.getInstance(document, out);
            document.open();
            document.add(new Paragraph(FormatUtil.getString("Monitor Group changes on discovery") + " " + details.get("discoveryName"), new Font(Font.HELVETICA, 14, Font.BOLD)));//No I18N
            document.add(new Paragraph(new Date((Long) details.get("startTime")) + " - " + new Date((Long) details.get("endTime"))));//No I18N
            PdfPTable table = new PdfPTable(3);
            table.setSpacingBefore(10);
            table.addCell(FormatUtil.getString("Monitor Group"));//No I18N
            table.addCell(FormatUtil.getString("Change"));//No I18N
            table.addCell(FormatUtil.getString("Monitor"));//No I18N
            addRows(table, changes.optJSONObject("associations"), FormatUtil.getString("Associated"));//No I18N
            addRows(table, changes.optJSONObject("deassociations"), FormatUtil.getString("Removed"));//No I18N
            JSONArray added = changes.optJSONArray("addedSubMGs");//No I18N
            for (int i = 0; added != null && i < added.length(); i++)
            {
                table.addCell(added.getString(i));
                table.addCell(FormatUtil.getString("Subgroup created"));//No I18N
                table.addCell("");
            }
            document.add(table);
            document.close();
        }
        return file.getAbsolutePath();
    }

    private static void addRows(PdfPTable table, JSONObject groups, String change)
    {
        if (groups == null)
        {
            return;
        }
        for (Iterator<String> it = groups.keys(); it.hasNext();)
        {
            String group = it.next();
            JSONArray monitors = groups.getJSONArray(group);
            for (int i = 0; i < monitors.length(); i++)
            {
                table.addCell(group);
                table.addCell(change);
                table.addCell(monitors.getString(i));
            }
        }
    }
}
