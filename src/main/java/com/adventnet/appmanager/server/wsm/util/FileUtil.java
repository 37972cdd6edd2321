package com.adventnet.appmanager.server.wsm.util;

import java.io.File;
import java.util.Vector;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.calvodex.appmanager.comm.HTTPResponse;
import java.io.FileWriter;

public class FileUtil
{
    public static boolean doesFileExists(String path)
    {
        return path != null && new File(path).exists();
    }

    /** Adds to files every file under dir (all levels down) whose name ends with "." + extension. */
    public static void listAllFiles(String dir, String extension, Vector files)
    {
        File[] children = new File(dir).listFiles();
        if (children == null)
        {
            return;
        }
        for (File child : children)
        {
            if (child.isDirectory())
            {
                listAllFiles(child.getPath(), extension, files);
            }
            else if (child.getName().endsWith("." + extension))
            {
                files.add(child);
            }
        }
    }

    /** Sends the file to the managed server (name and base64 content) and returns the status text. */
    public static String uploadFile(String host, String port, String apiKey, File file) throws Exception
    {
        Properties params = new Properties();
        params.setProperty("apikey", apiKey);//No I18N
        params.setProperty("filename", file.getName());//No I18N
        params.setProperty("filecontent", Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));//No I18N
        HTTPResponse response = EnterpriseUtil.sendAsynchRequestToProbe("https://" + host + ":" + port + "/AppManager/xml/UploadFile", "Post", params, null, 0);//No I18N
        try
        {
            return response.getStatusCode() == 200 ? "" : " File upload failed (" + response.getStatusCode() + ")";//No I18N
        }
        finally
        {
            response.releaseConnection();
        }
    }
    /** Adds the text to the file (created when missing); overwrite replaces what the file held. */
    public static void appendMessagesToFile(String text, String path, boolean overwrite) throws java.io.IOException
    {
        try (FileWriter fw = new FileWriter(path, !overwrite))
        {
            fw.write(text);
        }
    }
}
