// Stand-in for the ML library's file helper (com.zlabs.ml wrapper): zips a model folder.
package com.zlabs.ml.wrapper.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.zlabs.ml.wrapper.exception.MLException;

public class FileUtils
{
    /** Writes every file under srcDir into the zip file zipPath, with paths relative to srcDir. */
    public static void zipFolder(String srcDir, String zipPath) throws MLException
    {
        Path src = new File(srcDir).toPath();
        if (!Files.isDirectory(src))
        {
            throw new MLException("No folder to zip: " + srcDir);
        }
        try (Stream<Path> walk = Files.walk(src); ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath)))
        {
            List<Path> files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
            for (Path f : files)
            {
                zip.putNextEntry(new ZipEntry(src.relativize(f).toString().replace(File.separatorChar, '/')));
                Files.copy(f, zip);
                zip.closeEntry();
            }
        }
        catch (IOException e)
        {
            throw new MLException("Zipping " + srcDir + " failed", e);
        }
    }
}
