// Stands in for the vendor's distributed file store client (com.adventnet.dfs): a store in a local
// folder (one per service and user, see DFSClientPool). Every write goes into a new block, a
// sub-folder named by its block id; a file is found again by its path and that block id.
package com.adventnet.dfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

public class DFSClient {

    private static final AtomicLong BLOCK_COUNTER = new AtomicLong();

    private final File userDirectory;
    private String blockId;

    DFSClient(File userDirectory) {
        this.userDirectory = userDirectory;
    }

    /**
     * Without overwrite, a path already stored in any block of this user is refused.
     */
    public OutputStream write(String filePath, boolean overwrite) throws IOException {
        if (!overwrite) {
            for (File block : blocks()) {
                if (resolve(block, filePath).isFile()) {
                    throw new IOException("File already exists: " + filePath + " (block " + block.getName() + ")");
                }
            }
        }
        String newBlockId = "blk_" + System.currentTimeMillis() + "_" + BLOCK_COUNTER.incrementAndGet();
        File target = resolve(new File(userDirectory, newBlockId), filePath);
        Files.createDirectories(target.getParentFile().toPath());
        OutputStream out = new FileOutputStream(target);
        blockId = newBlockId;
        return out;
    }

    /**
     * The block of the last write by this client.
     */
    public String getBlockId() {
        if (blockId == null) {
            throw new IllegalStateException("Nothing written by this client");
        }
        return blockId;
    }

    public InputStream read(String filePath, String blockId) throws IOException {
        return new FileInputStream(resolve(new File(userDirectory, blockId), filePath));
    }

    public boolean exists(String filePath, String blockId) throws IOException {
        return resolve(new File(userDirectory, blockId), filePath).isFile();
    }

    public FileInfo getDetail(String filePath, String blockId) throws IOException {
        File file = resolve(new File(userDirectory, blockId), filePath);
        if (!file.isFile()) {
            throw new IOException("No such file: " + filePath + " (block " + blockId + ")");
        }
        return new FileInfo(blockId, storePath(filePath), file);
    }

    public void delete(String filePath, String blockId) throws IOException {
        File block = new File(userDirectory, blockId);
        Files.delete(resolve(block, filePath).toPath());
        removeEmptyFolders(block);
    }

    /**
     * Deletes the folder at this path in every block.
     */
    public void deleteDirectory(String path) throws IOException {
        for (File block : blocks()) {
            deleteTree(resolve(block, path));
            removeEmptyFolders(block);
        }
    }

    /**
     * Deletes everything stored for this user.
     */
    public void deleteUser() throws IOException {
        deleteTree(userDirectory);
    }

    /**
     * The files directly in the folder at this path, from every block.
     */
    public List list(String path) throws IOException {
        List files = new ArrayList();
        for (File block : blocks()) {
            File[] children = resolve(block, path).listFiles(File::isFile);
            if (children != null) {
                for (File child : children) {
                    files.add(new FileInfo(block.getName(), storePath(path + "/" + child.getName()), child));
                }
            }
        }
        return files;
    }

    /**
     * One entry per block of this user, or with withFiles one entry per file stored in them.
     */
    public List getBlockList(boolean withFiles) throws IOException {
        List entries = new ArrayList();
        for (File block : blocks()) {
            if (!withFiles) {
                entries.add(new FileInfo(block.getName(), "/", block));
                continue;
            }
            try (Stream<Path> walk = Files.walk(block.toPath())) {
                walk.filter(Files::isRegularFile).forEach(file -> entries.add(
                        new FileInfo(block.getName(), "/" + block.toPath().relativize(file).toString().replace(File.separatorChar, '/'), file.toFile())));
            }
        }
        return entries;
    }

    private File[] blocks() {
        File[] blocks = userDirectory.listFiles(File::isDirectory);
        return blocks == null ? new File[0] : blocks;
    }

    private File resolve(File block, String filePath) throws IOException {
        Path root = block.toPath().toAbsolutePath().normalize();
        Path file = root.resolve(storePath(filePath).substring(1)).normalize();
        if (!file.startsWith(root)) {
            throw new IOException("Path outside the store: " + filePath);
        }
        return file.toFile();
    }

    private static String storePath(String filePath) {
        String path = filePath.replace('\\', '/').replaceAll("/+", "/");
        return path.startsWith("/") ? path : "/" + path;
    }

    private static void deleteTree(File root) throws IOException {
        if (!root.exists()) {
            return;
        }
        try (Stream<Path> walk = Files.walk(root.toPath())) {
            for (Path path : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(path);
            }
        }
    }

    /**
     * A block left without files is removed.
     */
    private static void removeEmptyFolders(File block) throws IOException {
        try (Stream<Path> walk = Files.walk(block.toPath())) {
            if (walk.anyMatch(Files::isRegularFile)) {
                return;
            }
        }
        deleteTree(block);
    }
}
