package com.adventnet.appmanager.server.wsm.util;

import java.io.File;
import java.util.Vector;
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

    /** Adds the text to the file (created when missing); overwrite replaces what the file held. */
    public static void appendMessagesToFile(String text, String path, boolean overwrite) throws java.io.IOException
    {
        try (FileWriter fw = new FileWriter(path, !overwrite))
        {
            fw.write(text);
        }
    }
}
