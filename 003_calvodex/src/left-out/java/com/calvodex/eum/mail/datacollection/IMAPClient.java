/*
 * Reads mail from an IMAP or IMAPS mailbox through JavaMail, using settings given through the
 * setters before any read. Each read method calls getMessages, which builds a Session from the
 * settings, connects a Store and opens the configured folder read-write, keeping both in fields.
 * The read method's finally block then closes that folder with expunge and disconnects the store.
 * deleteMessage and the no-argument getFolder depend on those fields, so they work only while a
 * read is running or after getStore has connected. Results come back from the highest message
 * number down, and mesgCount can limit a read to the last N messages.
 */
package com.calvodex.eum.mail.datacollection;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPSSLStore;
import com.sun.mail.imap.IMAPStore;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;

public class IMAPClient
{
    private String imapHost = null;
    /**
     * Used only for plain IMAP; imapSslPort is used instead when useImapS is set.
     */
    private int imapPort = 143;
    private int imapSslPort = 993;
    private String userName = "";
    private String password = "";
    private String mailbox = "Inbox";
    private boolean useImapS = false;
    /**
     * A value of 0 or less, or one at least as large as the folder, means the whole folder is
     * read; otherwise only the last mesgCount messages are fetched.
     */
    private int mesgCount = 0;
    private boolean tlsEnabled = false;
    /**
     * Both timeouts are in milliseconds, as the JavaMail timeout properties expect; a value of 0
     * or less is not added to the session.
     */
    private int connectionTimeout = 60000;
    private int socketTimeout = 60000;
    /**
     * Both are set by getFolder and getStore, and are shared with deleteMessage and with the close
     * calls in the read methods' finally blocks.
     */
    private IMAPFolder folder = null;
    private Store store = null;
    
    public void setImapHost(String imapHost)
    {
        this.imapHost = imapHost;
    }

    public String getImapHost()
    {
        return imapHost;
    }

    public void setImapPort(int imapPort)
    {
        this.imapPort = imapPort;
    }

    public int getImapPort()
    {
        return imapPort;
    }

    public void setImapSslPort(int imapSslPort)
    {
        this.imapSslPort = imapSslPort;
    }

    public int getImapSslPort()
    {
        return imapSslPort;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getUserNAme()
    {
        return userName;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getPassword()
    {
        return password;
    }

    public void setImapS(boolean imapS)
    {
        this.useImapS = imapS;
    }

    public boolean getImapS()
    {
        return useImapS;
    }

    public void setTLS(boolean tls)
    {
        tlsEnabled = tls;
    }

    public boolean getTLS()
    {
        return tlsEnabled;
    }
    
    public void setMesgCount(int mesgCount)
    {
        this.mesgCount = mesgCount;
    }

    public int getMesgCount()
    {
        return mesgCount;
    }
    public void setConnectionTimeout(int connectionTimeout)
    {
        this.connectionTimeout = connectionTimeout;
    }

    public int getConnectionTimeout()
    {
        return connectionTimeout;
    }
    public void setSocketTimeout(int socketTimeout)
    {
        this.socketTimeout = socketTimeout;
    }

    public int getSocketTimeout()
    {
        return socketTimeout;
    }
    public void setFolderName(String mbox)
    {
        this.mailbox = mbox;
    }

    public String getFolderName()
    {
        return mailbox;
    }
    
    /**
     * Port properties are set only for IMAPS; plain IMAP takes its port from connect().
     * Timeouts of 0 or less are not set, which leaves the JavaMail defaults.
     */
    public Session getSession()
    {
        Properties props = new Properties();
        if (useImapS) {
            props.setProperty("mail.imap.ssl.enable", "true");
            props.setProperty("mail.imap.socketFactory.port",new Integer(imapSslPort).toString());
            props.setProperty("mail.imap.port",new Integer(imapSslPort).toString());
            // With IMAPS the starttls property is written either way; for plain IMAP it is written
            // only when TLS is enabled.
            if(tlsEnabled) {
                props.setProperty("mail.imap.starttls.enable", "true");
            }
            else {
                props.setProperty("mail.imap.starttls.enable", "false");
            }
        }
        else if (tlsEnabled) {
            props.setProperty("mail.imap.starttls.enable", "true");
        }
        if( socketTimeout >0)
        {
            // The value goes under both the imap and imaps keys so it applies whichever protocol
            // the store uses.
            props.setProperty("mail.imap.timeout", Integer.toString(socketTimeout));
            props.setProperty("mail.imaps.timeout", Integer.toString(socketTimeout));
        }
        if( connectionTimeout >0)
        {
            props.setProperty("mail.imap.connectiontimeout", Integer.toString(connectionTimeout));
            props.setProperty("mail.imaps.connectiontimeout", Integer.toString(connectionTimeout));
        }
        
        // No Authenticator is given; the credentials reach the server through connect in getStore
        // instead.
        Session session = Session.getInstance(props, null);
        return session;
    }

    /**
     * Creates and connects a store for the protocol chosen by useImapS and keeps it in the store
     * field so the read methods can close it later. Host, port and credentials go both into the
     * URLName and into connect, and a rejected login surfaces as a MessagingException.
     */
    public Store getStore(Session session) throws javax.mail.MessagingException {
        URLName url = null;
        if (useImapS) {
            url = new URLName("imaps", this.imapHost,imapSslPort, "",userName, password);
            store = new IMAPSSLStore(session, url);
            store.connect(imapHost, imapSslPort, userName, password);
        }
        else {
            url = new URLName("imap", this.imapHost,imapPort, "",userName, password);
            store = new IMAPStore(session, url);
            store.connect(imapHost, imapPort, userName, password);
        }
        return store;        
    }

    /**
     * getStore must have run first, because the store field is null until then.
     */
    public Folder getFolder() throws javax.mail.MessagingException {        
        return this.getFolder(store);
    }

    /**
     * Opens the folder named by mailbox in read-write mode, which the deleted flag and the expunge
     * in deleteMessage and closeFolder need. The cast assumes an IMAP store, and the opened folder
     * replaces the folder field.
     */
    public Folder getFolder(Store store) throws javax.mail.MessagingException {        
        folder = (IMAPFolder) store.getFolder(mailbox);
        folder.open(Folder.READ_WRITE); // open folder in READ/WRITE mode
        return folder;
    }
    public Message[] getMessages() throws javax.mail.MessagingException {        
        return this.getMessages(store, folder);
    }
    /**
     * Every call opens a fresh session, store and folder and uses those. They are saved in the
     * fields that the read methods close in their finally blocks.
     */
    public Message[] getMessages(Store store, Folder folder) throws javax.mail.MessagingException {
        Session session = this.getSession();        
        store = this.getStore(session);        
        folder = this.getFolder();                        
        Message[] messages = null;
        // Message numbers are 1-based and the range is inclusive. With 100 messages and mesgCount
        // 10 it fetches 91..100; with mesgCount 0, or 100 or more, it fetches the whole folder.
        if (mesgCount >0 && mesgCount < folder.getMessageCount())
            messages = folder.getMessages(folder.getMessageCount()-mesgCount+1, folder.getMessageCount());
        else
            messages = folder.getMessages();
        return messages;
    }

    /**
     * Returns the full raw text of each message, headers included, from the highest message number
     * down. The finally block closes the folder with expunge, so flagged messages are removed, and
     * it disconnects even when reading fails.
     */
    public Object[] readMessages() throws java.io.IOException, javax.mail.MessagingException
    {
        try {
            ArrayList<String> mesg = new ArrayList<String>();
            Message[] messages = getMessages();
            for (int i = messages.length - 1; i >= 0; i--) {
                String mesgContent = getMesgContent(messages[i]);
                mesg.add(mesgContent);
            }
            return mesg.toArray();
        }finally {
            closeFolder(folder, true);
            disconnectStore(store);
        }
    }
    
    /**
     * Collects subjects in the same reverse order; a message without a subject adds null.
     */
    public Object[] readSubject() throws javax.mail.MessagingException
    {
        try {
            ArrayList<String> mesg = new ArrayList<String>();
            Message[] messages = getMessages();
            for (int i = messages.length - 1; i >= 0; i--) {
                String subject = messages[i].getSubject();
                mesg.add(subject);
            }
            return mesg.toArray();
        } finally {
            closeFolder(folder, true);
            disconnectStore(store);
        }
    }
    
    /**
     * Scans from the highest message number down and returns the raw text of the first message
     * whose subject equals the argument exactly. It returns null when nothing matches or subject
     * is null. With deleteMessage set, the match is flagged and expunged before the text is
     * returned.
     */
    public String retriveMessage(String subject, boolean deleteMessage) throws javax.mail.MessagingException, java.io.IOException
    {
        try
        {            
            Message[] messages = getMessages();
            for (int i = messages.length - 1; i >= 0; i--) {
                if (subject != null && subject.equals(messages[i].getSubject())) {
                    String mesgContent = getMesgContent(messages[i]);
                    if (deleteMessage)
                        deleteMessage(messages[i]);
                    return mesgContent;
                }
            }
            return null;
        }finally {
            closeFolder(folder, true);
            disconnectStore(store);
        }
    }
    
    /**
     * True only when retriveMessage found a match; it has the same side effects, including the
     * optional deletion and closing the connection.
     */
    public boolean checkMessage(String subject, boolean deleteMessage) throws javax.mail.MessagingException, java.io.IOException
    {
        String mesg = retriveMessage(subject, deleteMessage);
        if (mesg != null)
            return true;
        return false;
    }
    
    /**
     * Works on the folder field, so the message must belong to the folder opened by the current
     * read; the expunge removes it at once rather than when the folder closes.
     */
    public void deleteMessage(Message message) throws javax.mail.MessagingException {
        message.setFlag(Flags.Flag.DELETED, true);
        folder.expunge();
    }

    /**
     * A null or already closed folder is skipped, so calling this twice does no harm.
     */
    public void closeFolder(Folder folder, boolean expunge) throws javax.mail.MessagingException {
        if (folder != null && folder.isOpen())
            folder.close(expunge);
    }
    
    public void disconnectStore(Store store) throws javax.mail.MessagingException {
        if (store != null && store.isConnected())
            store.close();
    }
        

    /**
     * Writes the message's byte stream from writeTo into memory, then reads it back line by line,
     * so every line ends in a single \n whatever the original line ending. Bytes are decoded with
     * the platform default charset, and a null message yields an empty string.
     */
    private String getMesgContent(Message message) throws java.io.IOException, javax.mail.MessagingException 
    {
        ByteArrayOutputStream bos = null;
        ByteArrayInputStream bis = null;
        BufferedReader reader = null;

        try {
            bos = new ByteArrayOutputStream();
            if (message != null)
                message.writeTo(bos);
            bis = new ByteArrayInputStream(bos.toByteArray());
            StringBuilder sb = new StringBuilder();
            String line = "";
            reader = new BufferedReader(new InputStreamReader(bis));
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            return sb.toString();
        } finally {
            try { if (bos != null) bos.close(); } catch (java.io.IOException ioe) { throw ioe; }
            try { if (bis != null) bis.close(); } catch (java.io.IOException ioe) { throw ioe; }            
            try { if (reader !=null) reader.close(); } catch (java.io.IOException ioe) { throw ioe; }
        }
    }
}
