/*
 * Deletes a directory tree, and offers one shared instance through getInstance.
 */
package com.calvodex.apminsight.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileUtil
{
    private static final FileUtil INSTANCE = new FileUtil();

    public static FileUtil getInstance()
    {
        return INSTANCE;
    }

    /** Deletes the directory and everything under it. */
    public static void deleteDirectory(File dir) throws IOException
    {
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(dir.toPath()))
        {
            // Reverse path order puts each child before its parent (a/b/c before a/b before a), so
            // each directory is empty when deleted. The walk is collected and closed before any
            // deletion.
            paths = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        }
        for (Path p : paths)
        {
            Files.delete(p);
        }
    }
}
