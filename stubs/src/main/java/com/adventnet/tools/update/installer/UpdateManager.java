// Stands in for the vendor's patch installer (com.adventnet.tools.update.installer): installs a
// patch package, a zip archive whose entries are laid over the home directory. Arguments as the
// agent passes them: "-option i" (install), "-ppmPath <package>", "-h <home>" (else the directory
// set in UpdateManagerUtil); "-u <dir>" and "-c" are accepted and not needed here. The outcome is
// left in UpdateManagerUtil.getExitStatus() (0 = installed, 1 = failed).
package com.adventnet.tools.update.installer;

import com.adventnet.tools.update.UpdateManagerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UpdateManager {

    private String option;
    private String packagePath;
    private String homeDirectory;

    public UpdateManager(String[] args) {
        for (int i = 0; i + 1 < args.length; i++) {
            if ("-option".equals(args[i])) {
                option = args[++i];
            } else if ("-ppmPath".equals(args[i])) {
                packagePath = args[++i];
            } else if ("-h".equals(args[i])) {
                homeDirectory = args[++i];
            }
        }
        if (homeDirectory == null) {
            homeDirectory = UpdateManagerUtil.getHomeDirectory();
        }
    }

    public void init() {
        try {
            if (!"i".equals(option)) {
                throw new IllegalArgumentException("unsupported option: " + option);
            }
            install(new File(packagePath), new File(homeDirectory).getCanonicalFile().toPath());
            UpdateManagerUtil.setExitStatus(0);
        } catch (Exception e) {
            System.err.println("Patch installation failed: " + e);
            UpdateManagerUtil.setExitStatus(1);
        }
    }

    private void install(File packageFile, Path home) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(packageFile))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                Path target = home.resolve(entry.getName()).normalize();
                if (!target.startsWith(home)) {
                    throw new IOException("entry outside the home directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
