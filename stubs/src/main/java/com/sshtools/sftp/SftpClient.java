// Stands in for the SFTP client of the commercial SSH client library (com.sshtools.*, served by no
// registry): file transfer and listing over an SFTP channel (JSch ChannelSftp) on an authenticated
// SSH2 client. Transfers are binary.
package com.sshtools.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;
import com.maverick.sftp.SftpFile;
import com.maverick.sftp.SftpFileAttributes;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshException;
import com.maverick.ssh2.Ssh2Client;

import java.util.List;

public class SftpClient {

    public static final int MODE_BINARY = 1;

    private final ChannelSftp channel;

    public SftpClient(SshClient ssh) throws SshException {
        if (!(ssh instanceof Ssh2Client)) {
            throw new SshException("SFTP needs an SSH2 client");
        }
        channel = ((Ssh2Client) ssh).openSftpChannel();
    }

    public void setTransferMode(int mode) {
        if (mode != MODE_BINARY) {
            throw new UnsupportedOperationException("Only binary transfers are served");
        }
    }

    public void put(String localPath, String remotePath) throws SshException {
        try {
            channel.put(localPath, remotePath);
        } catch (SftpException e) {
            throw failure(e);
        }
    }

    /** Returns the attributes of the remote file as it was when the download started. */
    public SftpFileAttributes get(String remotePath, String localPath) throws SshException {
        try {
            SftpFileAttributes attributes = new SftpFileAttributes(channel.stat(remotePath));
            channel.get(remotePath, localPath);
            return attributes;
        } catch (SftpException e) {
            throw failure(e);
        }
    }

    public SftpFileAttributes stat(String path) throws SshException {
        try {
            return new SftpFileAttributes(channel.stat(path));
        } catch (SftpException e) {
            throw failure(e);
        }
    }

    /** The entries of a remote directory, each with its absolute path. */
    public SftpFile[] ls(String path) throws SshException {
        try {
            String directory = channel.realpath(path.isEmpty() ? "." : path);
            String prefix = directory.endsWith("/") ? directory : directory + "/";
            List<ChannelSftp.LsEntry> entries = channel.ls(directory);
            SftpFile[] files = new SftpFile[entries.size()];
            for (int i = 0; i < files.length; i++) {
                ChannelSftp.LsEntry entry = entries.get(i);
                files[i] = new SftpFile(prefix + entry.getFilename(), new SftpFileAttributes(entry.getAttrs()));
            }
            return files;
        } catch (SftpException e) {
            throw failure(e);
        }
    }

    public void rm(String path) throws SshException {
        try {
            channel.rm(path);
        } catch (SftpException e) {
            throw failure(e);
        }
    }

    public void exit() {
        channel.exit();
    }

    private static SshException failure(SftpException e) {
        return new SshException(e.getMessage(), e);
    }
}
