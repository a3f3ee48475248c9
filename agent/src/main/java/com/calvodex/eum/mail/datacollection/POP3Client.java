/*
 * Connects to a POP3 or POP3S server through Jakarta Mail, opens the INBOX read-write, and returns
 * message contents or subjects newest first, optionally deleting a message found by its subject.
 * The setters fill fields that getSession turns into session properties and getStore turns into a
 * connection URL. getStore and getFolder save the live store and folder in fields, which the
 * no-argument getMessages reuses. Each read method then closes the folder with expunge and closes
 * the store, so deletions flagged during the call are committed there and the next read
 * reconnects. Connection and deletion events go to the event timeline.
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

public class POP3Client {
	
	private String popHost = null;
	private int popPort = 110;
	private int popSslPort = 995;
	private boolean isOAuthEnabled = false;
	private String userName = "";
	private String password = "";
	private String mailbox = "INBOX";
	private boolean usePopS = false;
	/**
	 * Zero or negative means read every message; a positive value below the folder's count limits
	 * reads to that many newest messages.
	 */
	private int mesgCount = 0;
	private boolean tlsEnabled = false;
	/**
	 * Timeouts are in milliseconds; getSession replaces a non-positive value with 30 seconds and
	 * writes that back into the field.
	 */
	private int connectionTimeout = 60000;
	private int socketTimeout = 60000;
	/**
	 * Set by getFolder and getStore, then reused by the no-argument getFolder and getMessages and
	 * closed in the read methods' finally blocks.
	 */
	private Folder folder = null;
	private Store store = null;
	/**
	 * The listeners added in getStore and getFolder read this field when they fire, so replacing
	 * it with setEventTimeLine after connecting sends later events to the new timeline.
	 */
	private EventTimeline eventsTimeLine = new EventTimeline();

	public POP3Client() {

	}

	public void setPopHost(String popHost) {
		this.popHost = popHost;
	}

	public String getPopHost() {
		return this.popHost;
	}

	public void setPopPort(int popPort) {
		this.popPort = popPort;
	}

	public int getPopPort() {
		return this.popPort;
	}

	public void setPopSslPort(int popSslPort) {
		this.popSslPort = popSslPort;
	}

	public int getPopSslPort() {
		return this.popSslPort;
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

	
	public void setPopS(boolean popS) {
		usePopS = popS;
	}
	
	public boolean getPopS() {
		return usePopS;
	}

	public void setTLS(boolean tls) {
		tlsEnabled = tls;
	}
	
	public boolean getTLS() {
		return tlsEnabled;
	}
	
	public void setMesgCount(int mesgCount) {
		this.mesgCount = mesgCount;
	}

	public int getMesgCount() {
		return ((this.mesgCount));
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}
	
	public int getConnectionTimeout() {
		return this.connectionTimeout;
	}

	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}
	
	public int getSocketTimeout() {
		return this.socketTimeout;
	}
	
	public void setEventTimeLine(EventTimeline eventsTimeLine) {
		this.eventsTimeLine = eventsTimeLine;
	}
	
	/**
	 * Property keys are built from the protocol name, so with usePopS set and popSslPort 995 this
	 * sets mail.pop3s.port to 995 and enables SSL for pop3s only.
	 */
	public Session getSession() {
		Properties props = new Properties();
		String mailProtocol = "pop3";

		if (usePopS) {
			mailProtocol = "pop3s";
			props.setProperty("mail." + mailProtocol + ".ssl.enable", "true");
			props.setProperty("mail." + mailProtocol + ".socketFactory.port", (new Integer(popSslPort)).toString());
			props.setProperty("mail." + mailProtocol + ".port", (new Integer(popSslPort)).toString());
			props.setProperty("mail." + mailProtocol + ".ssl.protocols", "TLSv1.3 TLSv1.2 TLSv1.1 TLSv1 SSLv3");
		}
		// A socketTimeout of 0 becomes 30000 here, and the field keeps that value for later calls.
		if (socketTimeout <= 0) {
			socketTimeout = 30 * 1000;
		}
		props.setProperty("mail." + mailProtocol + ".timeout", Integer.toString(socketTimeout));

		if (connectionTimeout <= 0) {
			connectionTimeout = 30 * 1000;
		}
		props.setProperty("mail." + mailProtocol + ".connectiontimeout", Integer.toString(connectionTimeout));

		props.setProperty("mail.pop3.starttls.enable", String.valueOf(tlsEnabled));
		// With OAuth enabled, authentication is limited to the XOAUTH2 mechanism for the chosen
		// protocol.
		if(this.isOAuthEnabled) {
			props.put("mail."+mailProtocol+".auth.mechanisms", "XOAUTH2");			
		}
		return Session.getInstance(props);
	}

	/**
	 * Picks protocol and port from usePopS; for example, usePopS false gives pop3 on popPort, 110
	 * by default. The listener is added before connect so the opened event is recorded. The store
	 * is saved in the field before connecting, so a failed connect leaves an unconnected store
	 * there.
	 */
	public Store getStore(Session session) throws MessagingException {
		URLName  url = null;
		// This local port shadows the field, and the listener reports this chosen port in every
		// event.
		final int popPort = usePopS ? popSslPort : this.popPort;
		String popProtocol = usePopS ? "pop3s" : "pop3";
		url = new URLName(popProtocol, popHost, popPort, "", userName, password);
		this.store = session.getStore(url);

		store.addConnectionListener(new ConnectionListener() {
			public void opened(ConnectionEvent connectionEvent) {
				eventsTimeLine.addEvent("dc.pop3.con.opened", new String[] { popHost + ":" + String.valueOf(popPort) });				
			}

			public void disconnected(ConnectionEvent connectionEvent) {
				eventsTimeLine.addEvent("dc.pop3.con.disconnected", new String[] { popHost + ":" + String.valueOf(popPort) });
			}

			public void closed(ConnectionEvent connectionEvent) {
				eventsTimeLine.addEvent("dc.pop3.con.closed", new String[] { popHost + ":" + String.valueOf(popPort) });
			}
		});
		store.connect(popHost, popPort, userName, password);
		return store;
	}
	
	public Folder getFolder() throws MessagingException {
		return getFolder(this.store);
	}

	/**
	 * Only INBOX is accepted. The folder is opened read-write so DELETED flags can be set, and the
	 * listener records a deletion event when messages are removed, as on an expunging close. The
	 * folder field is set even when the store passed in is not the saved one.
	 */
	public Folder getFolder(Store store) throws MessagingException {
		if (!mailbox.equals("INBOX")) {
			throw new MessagingException("For POP3, the only folder available is the INBOX.");
		}
		folder = store.getFolder(mailbox);
		// open folder in read-write mode so messages can be deleted
		folder.open(Folder.READ_WRITE);

		folder.addMessageCountListener(new MessageCountListener() {
			public void messagesAdded(MessageCountEvent messageCountEvent) {
			}

			public void messagesRemoved(MessageCountEvent messageCountEvent) {
				eventsTimeLine.addEvent("dc.pop3.msg.del", new String[] {});
			}
		});

		return folder;
	}
	
	public Message[] getMessages() throws MessagingException {
		return getMessages(this.store, this.folder);
	}

	/**
	 * The parameters are local copies; reconnecting goes through getStore and getFolder, which
	 * reassign the store and folder fields, so the callers' finally blocks close these new
	 * objects.
	 */
	public Message[] getMessages(Store store, Folder folder) throws MessagingException {
		if (store == null || !store.isConnected()) {
			Session session = getSession();
			store = getStore(session);
		}
		if (folder == null || !folder.isOpen()) {
			folder = getFolder(store);
		}
		// retrieve the messages from the folder in an array
		Message[] messages = null;
		// With 10 messages and mesgCount 3, this fetches numbers 8 through 10; with mesgCount 10
		// or more, or 0, every message is returned.
		if( mesgCount > 0 && mesgCount < folder.getMessageCount()) {
			messages = folder.getMessages(folder.getMessageCount()-mesgCount + 1, folder.getMessageCount());
		} else {
			messages = folder.getMessages();
		}
		return messages;
	}

	/**
	 * Returns the full raw text of each message, headers included, as Strings newest first; the
	 * finally block closes the folder and store even when reading fails.
	 */
	public Object[] readMessages() throws MessagingException, IOException {
		try {
			ArrayList<String> mesg = new ArrayList<String>();
			Message[] messages = getMessages();
			// iterate through the messages, newest first
			for (int i = messages.length - 1; i >= 0; i--) {
				String mesgContent = getMesgContent(messages[i]);
				mesg.add(mesgContent);
			}
			return mesg.toArray();
		} finally {
			closeFolder(folder, true);
			disconnectStore(store);
		}
	}
	
	/**
	 * Same flow as readMessages but collects only subjects; a message without a Subject header
	 * adds a null entry.
	 */
	public Object[] readSubject() throws MessagingException {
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
	 * Returns the content of the newest message whose subject equals the given one exactly, or
	 * null if none matches or subject is null. A message flagged for deletion is removed when the
	 * finally block closes the folder with expunge.
	 */
	public String retriveMessage(String subject, boolean deleteMessage) throws MessagingException, IOException {
		try {
			Message[] messages = getMessages();
			// iterate through the messages, newest first
			for (int i = messages.length - 1; i >= 0; i--) {
				if (subject != null && subject.equals(messages[i].getSubject())) {
					String mesgContent = getMesgContent(messages[i]);
					
					// delete the message if opted
					if(deleteMessage) {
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
	 * True only when a matching message was found; an empty body still counts as found, and
	 * deleteMessage has the same effect as in retriveMessage.
	 */
	public boolean checkMessage(String subject, boolean deleteMessage) throws MessagingException, IOException {
		String mesg = retriveMessage(subject, deleteMessage);
		if(mesg != null) {
			return true;
		} else {
			return false;
		}
	}
	
	public void deleteMessage(Message message) throws MessagingException {
		// Only marks the message; it leaves the mailbox when the folder is closed with expunge
		// true.
		message.setFlag(Flags.Flag.DELETED, true);
	}
	
	public void closeFolder(Folder folder, boolean expunge) throws MessagingException {
		// Skipping a null or closed folder lets the finally blocks run after a failed connect or
		// open without throwing here.
		if(folder != null && folder.isOpen())
			folder.close(expunge);
	}
	
	public void disconnectStore(Store store) throws MessagingException {
		if(store != null && store.isConnected())
			store.close();
	}
	
	/**
	 * Writes the whole message to memory with writeTo, decodes it with the platform default
	 * charset and rebuilds it line by line. A null message yields an empty string.
	 */
	private String getMesgContent(Message message) throws IOException, MessagingException {
		ByteArrayOutputStream bos = null;
		ByteArrayInputStream bis = null;
		BufferedReader reader = null;

		try {
			bos = new ByteArrayOutputStream();
			if (message != null) {
				message.writeTo(bos);
			}
			bis = new ByteArrayInputStream(bos.toByteArray());
			StringBuilder sb = new StringBuilder();
			reader = new BufferedReader(new InputStreamReader(bis));
			String line;
			// readLine drops line terminators, so CRLF endings come back as LF and the last line
			// always ends with a newline.
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}

			return sb.toString();
		} finally {
			// cleanup
			try {
				if (bos != null) {
					bos.close();
				}
			} catch (IOException e) {
				throw e;
			}

			try {
				if (bis != null) {
					bis.close();
				}
			} catch (IOException e) {
				throw e;
			}

			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				throw e;
			}
		}
	}
}
