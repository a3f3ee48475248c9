package com.calvodex.eum.agent.commframework.pollerupgrade;

import com.calvodex.eum.poller.midserver.MidServerUpdater;
import com.calvodex.eum.util.EUMLog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File system helpers of the poller upgrade and rollback.
 */
public class OnPremisePollerUpgradeUtil {

    /**
     * Marks an upgrade in progress. It lies outside poller_upgrade_temp, so the pre-upgrade clean up
     * keeps it, and the next start of the poller removes the temp directory when it finds it.
     */
    private static final Path UPGRADE_RESTART_TEMP_FILE = Paths.get(System.getProperty("eum.home"), "temp", "poller_upgrade_restart.tmp");

    public static void createUpgradeRestartTempFile() throws IOException {
        Files.createDirectories(UPGRADE_RESTART_TEMP_FILE.getParent());
        if (!Files.exists(UPGRADE_RESTART_TEMP_FILE)) {
            Files.createFile(UPGRADE_RESTART_TEMP_FILE);
        }
        log("Upgrade restart temp file created: " + UPGRADE_RESTART_TEMP_FILE);
    }

    /**
     * Returns true when the restart temp file was there; it is deleted.
     */
    public static boolean checkAndDeleteUpgradeRestartTempFile() throws IOException {
        if (Files.deleteIfExists(UPGRADE_RESTART_TEMP_FILE)) {
            log("Upgrade restart temp file found and deleted.");
            return true;
        }
        return false;
    }

    /**
     * Usable space of the partition holding eum.home must be at least requiredBytes.
     */
    public static boolean hasSufficientDiskSpace(long requiredBytes) {
        long usableSpace = new File(System.getProperty("eum.home")).getUsableSpace();
        log("Usable disk space: " + usableSpace + " bytes, required: " + requiredBytes + " bytes");
        return usableSpace >= requiredBytes;
    }

    /**
     * Deletes the directory with everything below it; a missing directory is ignored.
     */
    public static void deleteDirectory(Path directory) throws IOException {
        if (!Files.exists(directory)) {
            return;
        }
        Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                if (exc != null) {
                    throw exc;
                }
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    public static Path createDirectory(Path directory) throws IOException {
        return Files.createDirectories(directory);
    }

    public static void copyDirectory(Path source, Path destination) throws IOException {
        copyDirectory(source, destination, Collections.emptySet(), Collections.emptySet());
    }

    /**
     * Copies the tree below source into destination, replacing existing files and keeping file
     * attributes. Files and directories whose path relative to source is in excludedFiles or
     * excludedDirectories are left out.
     */
    public static void copyDirectory(Path source, Path destination, Set<String> excludedFiles, Set<String> excludedDirectories) throws IOException {
        Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                String relativePath = source.relativize(dir).toString();
                if (excludedDirectories.contains(relativePath)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                Files.createDirectories(destination.resolve(relativePath));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                String relativePath = source.relativize(file).toString();
                if (!excludedFiles.contains(relativePath)) {
                    Files.copy(file, destination.resolve(relativePath), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    public static void renameDirectory(Path source, Path target) throws IOException {
        Files.move(source, target);
    }

    /**
     * Moves every file below source to the same relative place below destination, replacing
     * existing files; directories are created as needed.
     */
    public static void moveDirectoryContents(Path source, Path destination) throws IOException {
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = destination.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.move(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Zips the tree below directory, with entry names relative to it. Each directory gets its own
     * entry ahead of its files, as extractZip needs them.
     */
    public static void zipDirectory(Path directory, Path zipFile) throws IOException {
        try (OutputStream out = Files.newOutputStream(zipFile); ZipOutputStream zip = new ZipOutputStream(out); Stream<Path> paths = Files.walk(directory)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                String name = directory.relativize(path).toString().replace(File.separatorChar, '/');
                if (Files.isDirectory(path)) {
                    if (!name.isEmpty()) {
                        zip.putNextEntry(new ZipEntry(name + "/"));
                        zip.closeEntry();
                    }
                    continue;
                }
                zip.putNextEntry(new ZipEntry(name));
                Files.copy(path, zip);
                zip.closeEntry();
            }
        }
    }

    public static void extractZip(Path zipFile, Path destination) throws Exception {
        MidServerUpdater.extractZip(zipFile.toString(), destination.toString());
    }

    private static void log(String message) {
        EUMLog.logPollerUpgrade("[" + OnPremisePollerUpgradeUtil.class.getSimpleName() + "] " + message);
    }
}
