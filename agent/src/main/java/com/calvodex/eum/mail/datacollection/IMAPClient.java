/*
 * Reads mail from one IMAP or IMAPS folder and records connection and deletion events on an
 * EventTimeline. Setters hold host, ports, credentials, folder name and timeouts. getSession turns
 * them into Session properties, getStore connects a Store and getFolder opens the folder
 * read-write, each keeping its result in the store and folder fields. getMessages builds whichever
 * of these is missing, so the read methods work on a fresh instance. Each read method closes the
 * folder with expunge and disconnects the store when it finishes, so every call opens a new
 * connection.
 */
package com.calvodex.eum.mail.datacollection;

import com.calvodex.eum.util.EventTimeline;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.URLName;
import jakarta.mail.event.ConnectionEvent;
import jakarta.mail.event.ConnectionListener;
import jakarta.mail.event.MessageCountEvent;
import jakarta.mail.event.MessageCountListener;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Properties;

public class IMAPClient {

	private String imapHost = null;
	private int imapPort = 143;
	private int imapSslPort = 993;
	private boolean isOAuthEnabled = false;
	private String userName = "";
	private String password = "";
	private String mailbox = "Inbox";
	private boolean useImapS = false;
	/**
	 * Zero or less means every message in the folder. A positive value smaller than the folder
	 * size limits reads to that many of the newest messages.
	 */
	private int mesgCount = 0;
	private boolean tlsEnabled = false;
	private int connectionTimeout = 60 * 1000;
	private int socketTimeout = 60 * 1000;
	/**
	 * Set by getFolder and getStore and read by the no-argument getMessages, deleteMessage and the
	 * finally blocks, so those calls act on the most recently opened folder and store.
	 */
	private Folder folder = null;
	private Store store = null;
	private EventTimeline eventsTimeLine = new EventTimeline();

	public void setImapHost(String imapHost) {
		this.imapHost = imapHost;
	}

	public String getImapHost() {
		return this.imapHost;
	}

	public void setImapPort(int imapPort) {
		this.imapPort = imapPort;
	}

	public int getImapPort() {
		return this.imapPort;
	}

	public void setImapSslPort(int imapSslPort) {
		this.imapSslPort = imapSslPort;
	}

	public int getImapSslPort() {
		return this.imapSslPort;
	}

	public void setOAuthEnabled(boolean isEnable) {
		this.isOAuthEnabled = isEnable;
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserNAme() {
		return this.userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return this.password;
	}

	public void setImapS(boolean imapS) {
		this.useImapS = imapS;
	}

	public boolean getImapS() {
		return this.useImapS;
	}

	public void setTLS(boolean tls) {
		this.tlsEnabled = tls;
	}

	public boolean getTLS() {
		return this.tlsEnabled;
	}
	public void setMesgCount(int mesgCount){
		this.mesgCount = mesgCount;
	}
	public int getMesgCount(){
		return mesgCount;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getConnectionTimeout(){
		return this.connectionTimeout;
	}

	public void setEventTimeLine(EventTimeline timeline) {
		this.eventsTimeLine = timeline;
	}
	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	public int getSocketTimeout(){
		return socketTimeout;
	}

	public void setFolderName(String mailbox){
		this.mailbox = mailbox;
	}
        public String getFolderName(){
               return mailbox;
        }

	public Session getSession() {
		Properties props = new Properties();
		String mailProtocol = "imap";
		// Only IMAPS sets a port property here. The plain IMAP port reaches the server through
		// getStore's URLName and connect call instead.
		if (useImapS) {
					mailProtocol = "imaps";
					props.setProperty("mail." + mailProtocol + ".ssl.enable", "true");
					props.setProperty("mail." + mailProtocol + ".socketFactory.port", new Integer(imapSslPort).toString());
					props.setProperty("mail." + mailProtocol + ".port", new Integer(imapSslPort).toString());
		       props.setProperty("mail." + mailProtocol + ".ssl.protocols", "TLSv1.3 TLSv1.2 TLSv1.1 TLSv1 SSLv3");
		}
                // A zero or negative timeout becomes 30 seconds and overwrites the field, so the
                // getters return the replaced value after this call.
                if (socketTimeout <= 0) {
                        socketTimeout = 30 * 1000;
                }

                props.setProperty("mail." + mailProtocol + ".timeout", Integer.toString(socketTimeout));//Socket Timeout
                if (connectionTimeout <= 0) {
                        connectionTimeout = 30 * 1000;
                }
                props.setProperty("mail." + mailProtocol + ".connectiontimeout", Integer.toString(connectionTimeout)); //Connection Timeout
		props.setProperty("mail.imap.starttls.enable", String.valueOf(tlsEnabled));
		// With OAuth on, XOAUTH2 is listed as the auth mechanism, and the password field is still
		// what connect sends.
		if(isOAuthEnabled)
			props.put("mail."+mailProtocol+".auth.mechanisms","XOAUTH2");
		return Session.getInstance(props);
	}

	/**
	 * Protocol and port both follow useImapS. With the defaults, true gives imaps on 993 and false
	 * gives imap on 143.
	 */
	public Store getStore(Session session) throws MessagingException {
		URLName url = null;
		final int imapPort;

		if (useImapS) {
			imapPort = this.imapSslPort;
		}else{
			imapPort = this.imapPort;
		}

		final String protocol;
		if (useImapS) {
			protocol = "imaps";
		}else{
			protocol = "imap";
		}
		url = new URLName(protocol, imapHost, imapPort, "", userName, password);
		store = session.getStore(url);

		// The listener is added before connect so that the opening of this connection is recorded.
		// Each event carries "host:port".
		store.addConnectionListener(new ConnectionListener(){
				public void opened(ConnectionEvent connectionEvent) {
						eventsTimeLine.addEvent("dc.imap.con.opened", new String[]{imapHost+":"+String.valueOf(imapPort)});
				}
				public void disconnected(ConnectionEvent connectionEvent) {
						eventsTimeLine.addEvent("dc.imap.con.disconnected", new String[]{imapHost+":"+String.valueOf(imapPort)});
				}
				public void closed(ConnectionEvent connectionEvent) {
						eventsTimeLine.addEvent("dc.imap.con.closed", new String[]{imapHost+":"+String.valueOf(imapPort)});
				}
		});

		store.connect(imapHost, imapPort, userName, password);
		return store;
	}

	public Folder getFolder() throws MessagingException {
		return getFolder(store);
	}

	public Folder getFolder(Store store) throws MessagingException {
		folder = store.getFolder(mailbox);
		// READ_WRITE is needed because deleteMessage sets the DELETED flag and expunges through
		// this folder.
		folder.open(Folder.READ_WRITE);

		folder.addMessageCountListener(new MessageCountListener() {

			@Override
			public void messagesRemoved(MessageCountEvent messageCountEvent) {
				eventsTimeLine.addEvent("dc.imap.msg.del", new String[]{});
			}

			@Override
			public void messagesAdded(MessageCountEvent messageCountEvent) {

			}
		});

		return folder;
	}

	public Message[] getMessages() throws MessagingException {
		return getMessages(store, folder);
	}

	/**
	 * A missing or disconnected store, or a missing or closed folder, is rebuilt here. getStore
	 * and getFolder also update the fields, so the callers' finally blocks close what was opened.
	 * Example: with 10 messages and mesgCount 3, the call fetches messages 8 to 10. With mesgCount
	 * 0, or 10 or more, it fetches all 10.
	 */
	public Message[] getMessages(Store store,Folder folder) throws MessagingException{
		if (store == null || !store.isConnected()) {
			Session session = getSession();
			store = getStore(session);
		}
		if (folder == null || !folder.isOpen()) {
			folder = getFolder(store);
		}
		Message messages[] = null;
		if( mesgCount >0 && mesgCount < folder.getMessageCount() )
			messages = folder.getMessages(folder.getMessageCount() - mesgCount + 1, folder.getMessageCount());
		else
			messages = folder.getMessages();
			return messages;

	}


	/**
	 * Returns the full raw text of each fetched message, headers included, as strings ordered
	 * newest first. The folder is closed with expunge even when reading fails.
	 */
	public Object[] readMessages() throws MessagingException, IOException {
		try{
			ArrayList mesg = new ArrayList();
			Message messages[] = getMessages();
			for (int i = (messages.length -1); i >=0 ; i--) { // start with the most recent one
					String mesgContent = getMesgContent(messages[i]);
					mesg.add(mesgContent);
			}
			return mesg.toArray();

		}finally{
				closeFolder(folder, true);
				disconnectStore(store);
		}
	}

	/**
	 * Same walk as readMessages, but it collects subjects only. A message without a subject adds a
	 * null entry.
	 */
	public Object[] readSubject() throws MessagingException {
		try {
			ArrayList mesg = new ArrayList();
			Message messages[] = getMessages();
			for (int i = messages.length - 1; i >= 0; i--) { // start with the most recent one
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
	 * Scans newest first and returns the raw text of the first message whose subject equals the
	 * argument exactly. Messages with no subject are skipped. Returns null when nothing matches.
	 * When deleteMessage is true, the match is flagged and expunged before the method returns.
	 */
	public String retriveMessage(String subject, boolean deleteMessage) throws MessagingException, IOException {
		try {
			Message messages[] = getMessages();
			for (int i = messages.length - 1; i >= 0; i--) {

				if (messages[i].getSubject() != null && messages[i].getSubject().equals(subject)) {
					String mesgContent = getMesgContent(messages[i]);

					if (deleteMessage) {
						deleteMessage(messages[i]);
					}
					return mesgContent;
				}
			}
			return null;
		} finally {
			closeFolder(folder, true);
			disconnectStore(store);
		}
	}

	/**
	 * getMesgContent returns a string for every match, so this is true exactly when some subject
	 * matches. With deleteMessage set, the matched message is removed as a side effect.
	 */
	public boolean checkMessage(String subject, boolean deleteMessage) throws MessagingException, IOException {
		String mesg = retriveMessage(subject, deleteMessage);
		if (mesg != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Uses the folder field rather than the message's own folder. It expects that field to be
	 * open, as it is inside retriveMessage.
	 */
	public void deleteMessage(Message message) throws MessagingException{
		message.setFlag(Flags.Flag.DELETED, true);
		folder.expunge();
	}

	/**
	 * Passing true makes Folder.close expunge the messages flagged DELETED.
	 */
	public void closeFolder(Folder folder, boolean value) throws MessagingException {
		if (folder != null && folder.isOpen()) {
			folder.close(value);
		}
	}

	public void disconnectStore(Store store) throws MessagingException {
		if (store != null && store.isConnected()) {
			store.close();
		}
	}

	/**
	 * Writes the whole message, headers and body, to memory and reads it back line by line with
	 * the platform default charset. Every line ends with a single newline, so CRLF endings become
	 * LF. A null message yields an empty string.
	 */
	private String getMesgContent(Message message) throws IOException, MessagingException {
		ByteArrayOutputStream bos = null;
		ByteArrayInputStream bis = null;
		BufferedReader reader = null;
		try {
			bos = new ByteArrayOutputStream();
			if (message != null)
				message.writeTo(bos);

			bis = new ByteArrayInputStream(bos.toByteArray());
			StringBuilder sb = new StringBuilder();
			reader = new BufferedReader(new InputStreamReader(bis));
			for (String line; (line = reader.readLine()) != null; ) {
				sb.append(line).append('\n');
			}
			return sb.toString();
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					throw e;
				}
			}
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					throw e;
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					throw e;
				}
			}
		}
	}
}
