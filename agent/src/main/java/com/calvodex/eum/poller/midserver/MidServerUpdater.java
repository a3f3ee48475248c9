/*
 * Unpacks a zip archive into a folder entry by entry, and refuses any entry whose resolved path
 * falls outside that folder or the EUM home directory. The destination folder is created first if
 * it is missing. A missing archive is only logged, and the method returns normally. Any error,
 * including a refused entry, stops the extraction and leaves the earlier entries already written.
 * It is rethrown as ExtractionFailedException with the original message and cause.
 */
package com.calvodex.eum.poller.midserver;

import com.calvodex.eum.poller.midserver.exception.ExtractionFailedException;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MidServerUpdater {

    /**
     * Extracts the given zip file into the destination folder.
     * Entries resolving outside the destination folder or the EUM home directory are rejected.
     */
    public static void extractZip(String sourceFilePath, String destinationFolderPath) throws ExtractionFailedException {
        final String module = "AGENT";
        long time = System.currentTimeMillis();
        EUMLog.log(module, "[ Extracting - " + sourceFilePath + "] [ START ] [ TIME : " + time + "]");
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        ZipFile zipfile = null;

        try {
            File sourceFile = new File(sourceFilePath);
            File destinationFolder = new File(destinationFolderPath);

            if (!destinationFolder.exists()) {
                destinationFolder.mkdirs();
            }

            if (sourceFile.exists()) {
                // Canonical paths resolve ".." and symbolic links, so the prefix checks below
                // compare real locations rather than the names as written.
                String homeDirectory = new File(System.getProperty("eum.home")).getCanonicalPath();
                String destinationDirectory = destinationFolder.getCanonicalPath();
                zipfile = new ZipFile(sourceFile);
                Enumeration<ZipEntry> en = (Enumeration<ZipEntry>) zipfile.entries();
                while (en.hasMoreElements()) {
                    ZipEntry entry = en.nextElement();
                    File enFile = new File(destinationFolder.getPath() + File.separator + entry.getName());
                    String canonicalDestinationFilePath = enFile.getCanonicalPath();

                    // Both tests must pass. With home /opt/eum and destination /opt/eum/update, an
                    // entry named "../conf/x" resolves to /opt/eum/conf/x and fails the second
                    // test. A destination outside home makes every entry fail the first test.
                    if (!canonicalDestinationFilePath.startsWith(homeDirectory + File.separator)
                            || !isWithinDirectory(canonicalDestinationFilePath, destinationDirectory)) {
                        throw new Exception("Entry is outside of the target directory: " + entry.getName());
                    }

                    EUMLog.log(module, "Extracting " + enFile.getPath());
                    // A directory entry only creates folders, while a file entry is copied through
                    // the 1 KB buffer loop below.
                    if (entry.isDirectory()) {
                        enFile.mkdirs();
                    } else {
                        enFile.createNewFile();
                        inputStream = zipfile.getInputStream(entry);
                        // Opening the output stream truncates any existing file, so an entry
                        // replaces the file of the same name.
                        fileOutputStream = new FileOutputStream(enFile);
                        bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                        byte[] buffer = new byte[1024];
                        int length;
                        // read returns -1 only at the end of the entry, and that ends the loop.
                        while ((length = inputStream.read(buffer)) >= 0) {
                            bufferedOutputStream.write(buffer, 0, length);
                        }
                        inputStream.close();
                        bufferedOutputStream.flush();
                        bufferedOutputStream.close();
                    }
                }
                zipfile.close();
            } else {
                EUMLog.log(module, "Zip file " + sourceFilePath + " not exists!!!!!");
            }
            EUMLog.log(module, "[ Extracting - " + sourceFilePath + "] [ STOPPED ] [ TOTAL TIME : " + (System.currentTimeMillis() - time) + "]");
        } catch (Exception e) {
            EUMLog.log(module, "[ Exception while extracting : " + Util.getStackTrace(e));
            throw new ExtractionFailedException(e.getMessage(), e);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }
                if (zipfile != null) {
                    zipfile.close();
                }
            } catch (Throwable t) {
                EUMLog.log(module, "[ Exception in closing streams : " + Util.getStackTrace(t));
            }
        }
    }

    private static boolean isWithinDirectory(String canonicalPath, String canonicalDirectory) {
        // The trailing separator keeps sibling names out. With directory /opt/eum/update, the path
        // /opt/eum/updates/a fails, while /opt/eum/update/a and the directory itself pass.
        String prefix = canonicalDirectory.endsWith(File.separator) ? canonicalDirectory : canonicalDirectory + File.separator;
        return canonicalPath.equals(canonicalDirectory) || canonicalPath.startsWith(prefix);
    }
}
