/*
 * Builds zip archives from one file, a list of files or a whole folder with the zip4j library, and
 * extracts all or part of an archive. Every public method reports its outcome as a boolean and
 * never throws. Any exception is logged under the DOWNLOAD module with its stack trace and turned
 * into false. The three extraction shortcuts and the four-argument decompress all lead into the
 * five-argument decompress, which walks each entry header and picks an output path from the
 * optional folder prefix and new folder name.
 */
package com.calvodex.eum.agent.util;

import com.calvodex.eum.util.EUMLog;

import java.io.File;
import java.util.List;
import java.util.Objects;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class ZipUtil
{

    private static final String LOG_MODULE = "DOWNLOAD";
    public static final String LOG_PREFIX = "[ZipUtil] : ";

    /**
     * Adds one file to the archive at destination; the try-with-resources closes the ZipFile
     * before success is logged.
     */
    public static boolean compress(String source, String destination)
    {
        try
        {
            EUMLog.log(LOG_MODULE,  LOG_PREFIX+"-----------------------------------------------------------------");
            EUMLog.log(LOG_MODULE,  LOG_PREFIX +"COMPRESS : Source File : "+source);
            EUMLog.log(LOG_MODULE,  LOG_PREFIX +"COMPRESS : Destination File : "+destination);

            try (ZipFile zipFile = new ZipFile(destination))
            {
                zipFile.addFile(new File(source));
            }

            EUMLog.log(LOG_MODULE,  LOG_PREFIX +"File successfully compressed.");
            EUMLog.log(LOG_MODULE,  LOG_PREFIX+"-----------------------------------------------------------------");
            return true;
        }
        catch(Exception e)
        {
            EUMLog.log(LOG_MODULE,  LOG_PREFIX +"Exception in compress : "+e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Adds each path in list order to one archive, and the first failing file stops the loop and
     * returns false. A null list fails at source.size() and returns false; an empty list logs size
     * 0, adds nothing and returns true.
     */
    public static boolean compressFiles(List<String>source, String destination)
    {
        try
        {
            EUMLog.log(LOG_MODULE,  LOG_PREFIX+"-----------------------------------------------------------------");
            EUMLog.log(LOG_MODULE,  LOG_PREFIX +"COMPRESS : Source Files Length : "+source.size());
            EUMLog.log(LOG_MODULE,  LOG_PREFIX +"COMPRESS : Destination File : "+destination);

            try (ZipFile zipFile = new ZipFile(destination))
            {
                for (String src : source)
                {
                    EUMLog.log(LOG_MODULE,  LOG_PREFIX +"COMPRESS : Source File : "+src);
                    zipFile.addFile(new File(src));
                }
            }

            EUMLog.log(LOG_MODULE,  LOG_PREFIX +"File successfully compressed.");
            EUMLog.log(LOG_MODULE,  LOG_PREFIX+"-----------------------------------------------------------------");
            return true;
        }
        catch(Exception e)
        {
            EUMLog.log(LOG_MODULE,  LOG_PREFIX +"Exception in compressFiles : "+e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Hands the whole directory to zip4j's addFolder, so its contents go into the archive in one
     * call.
     */
    public static boolean compressFolder(String source, String destination)
    {
        try
        {
            EUMLog.log(LOG_MODULE,  LOG_PREFIX+"-----------------------------------------------------------------");
            EUMLog.log(LOG_MODULE,  LOG_PREFIX +"COMPRESS : Source Folder : "+source);
            EUMLog.log(LOG_MODULE,  LOG_PREFIX +"COMPRESS : Destination File : "+destination);

            try (ZipFile zipFile = new ZipFile(destination))
            {
                zipFile.addFolder(new File(source));
            }

            EUMLog.log(LOG_MODULE,  LOG_PREFIX +"Folder successfully compressed.");
            EUMLog.log(LOG_MODULE,  LOG_PREFIX+"-----------------------------------------------------------------");
            return true;
        }
        catch(Exception e)
        {
            EUMLog.log(LOG_MODULE,  LOG_PREFIX +"Exception in compressFolder : "+e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Both optional arguments are null, so every entry is extracted at its own path directly under
     * destinationPath.
     */
    public static boolean decompressAll(String sourceFilePath, String destinationPath)
    {
        return decompress(sourceFilePath, null, destinationPath, null);
    }

    /**
     * Only entries whose names start with folderToDecompress are extracted, and they keep their
     * full in-archive paths.
     */
    public static boolean decompressFolder(String sourceFilePath, String folderToDecompress, String destinationPath)
    {
        return decompress(sourceFilePath, folderToDecompress, destinationPath, null);
    }

    /**
     * Extracts every entry beneath destinationPath/newFolderName.
     */
    public static boolean decompressToNewFolder(String sourceFilePath, String destinationPath, String newFolderName)
    {
        return decompress(sourceFilePath, null, destinationPath, newFolderName);
    }

    /**
     * Passes printIgnored as false, so entries skipped by the prefix filter are not logged.
     */
    public static boolean decompress(String sourceFilePath, String folderToDecompress, String destinationPath, String newFolderName)
    {
        return decompress(sourceFilePath, folderToDecompress, destinationPath, newFolderName, false);
    }

    public static boolean decompress(String sourceFilePath, String folderToDecompress, String destinationPath, String newFolderName, boolean printIgnored)
    {
        try
        {
            EUMLog.log(LOG_MODULE,  LOG_PREFIX+"-----------------------------------------------------------------");
            EUMLog.log(LOG_MODULE,  LOG_PREFIX +"DECOMPRESS : Source File Path : "+sourceFilePath);
            EUMLog.log(LOG_MODULE,  LOG_PREFIX +"DECOMPRESS : Folder To Decompress in Source : "+folderToDecompress);
            EUMLog.log(LOG_MODULE,  LOG_PREFIX +"DECOMPRESS : Destination Folder Path : "+destinationPath);
            EUMLog.log(LOG_MODULE,  LOG_PREFIX +"DECOMPRESS : Output Folder Name : "+newFolderName);

            // This inner catch handles failures while opening the archive or extracting, and
            // returns false; entries already extracted before the failure are not removed.
            try (ZipFile zip = new ZipFile(sourceFilePath))
            {
                List<FileHeader> fileHeaders = zip.getFileHeaders();

                for (FileHeader fileHeader : fileHeaders)
                {
                    // A null or empty folderToDecompress selects the whole-archive branch below.
                    if (Objects.nonNull(folderToDecompress) && !folderToDecompress.isEmpty())
                    {
                        // This is a plain string prefix test, so "conf" also matches
                        // "config/a.txt"; a trailing slash in the prefix limits it to one folder.
                        if (fileHeader.getFileName().startsWith(folderToDecompress))
                        {
                            // A new name equal to the prefix would rebuild the same path, so it
                            // takes the plain extraction branch instead.
                            if (Objects.nonNull(newFolderName) && !newFolderName.isEmpty() && !newFolderName.equals(folderToDecompress))
                            {
                                // Swaps the prefix for the new name: prefix "lib/", new name
                                // "jars/", entry "lib/a.jar" gives substring(4) = "a.jar" and the
                                // output "jars/a.jar" under destinationPath.
                                String newOutPutFile = newFolderName + fileHeader.getFileName().substring(folderToDecompress.length());
                                EUMLog.log(LOG_MODULE,  LOG_PREFIX +"Extracting : "+newOutPutFile);
                                zip.extractFile(fileHeader, destinationPath, newOutPutFile);
                            }
                            else
                            {
                                EUMLog.log(LOG_MODULE,  LOG_PREFIX +"Extracting : "+fileHeader);
                                zip.extractFile(fileHeader, destinationPath);
                            }
                        }
                        else
                        {
                            // Entries outside the prefix are skipped in every case, and
                            // printIgnored only decides whether they are logged.
                            if (printIgnored)
                            {
                                EUMLog.log(LOG_MODULE,  LOG_PREFIX +"Ignored : "+fileHeader);
                            }
                        }
                    }
                    else
                    {
                        String newDestinationPath = destinationPath;

                        if (Objects.nonNull(newFolderName) && !newFolderName.isEmpty())
                        {
                            // With destinationPath "/tmp" and newFolderName "out", entries land
                            // under "/tmp/out" (the separator depends on the platform) and keep
                            // their own paths below it.
                            newDestinationPath = destinationPath + File.separator + newFolderName;
                            EUMLog.log(LOG_MODULE,  LOG_PREFIX +"Extracting : "+newFolderName+"/"+fileHeader);
                        }
                        else
                            EUMLog.log(LOG_MODULE,  LOG_PREFIX +"Extracting : "+fileHeader);

                        zip.extractFile(fileHeader, newDestinationPath);
                    }

                }

            }
            catch (Exception e)
            {
                EUMLog.log(LOG_MODULE,  LOG_PREFIX +"Exception in decompress - try with resources : "+e.getMessage());
                e.printStackTrace();
                return false;
            }

            // Reached only after every header has been processed without an exception.
            EUMLog.log(LOG_MODULE,  LOG_PREFIX +"Files successfully decompressed.");
            EUMLog.log(LOG_MODULE,  LOG_PREFIX+"-----------------------------------------------------------------");
            return true;

        }
        catch(Exception e)
        {
            EUMLog.log(LOG_MODULE,  LOG_PREFIX +"Exception in decompress : "+e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

}
