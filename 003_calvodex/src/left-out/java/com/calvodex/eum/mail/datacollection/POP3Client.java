package com.calvodex.eum.mail.datacollection;

import com.sun.mail.pop3.POP3SSLStore;
import com.sun.mail.pop3.POP3Store;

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

/**
 * <p> POP3Client - POP3 mail client
 * 
 */
public class POP3Client {

	/**
	 * Null until setPopHost is called; getStore passes it unchanged to both the URLName and
	 * connect.
	 */
	private String popHost			= null; 
	private int popPort 	        = 110;
	/**
	 * Read only when usePopS is true, by getSession and getStore; popPort is then not used for the
	 * connection.
	 */
	private int popSslPort 	        = 995;
	private String userName			= "";
	private String password			= "";
	/**
	 * There is no setter, and getFolder throws for any value other than "INBOX".
	 */
	private String mailbox			= "INBOX";
	private boolean usePopS			= false;
	//true will use POP3 over SSL else by default will use unsecure connection
	
	private int mesgCount        	= 0; 
	//if nos of mesgCount is greater than 0 then retrieve only last <n> mesg 
	//if set to 0, all mesg will be retrieved
	
	private boolean tlsEnabled		= false;  
	//true enables STARTTLS
	/**
	 *  Number of milli seconds to wait for connection to be established. 
	 */
	private int connectionTimeout	= 60 * 1000; 
	/**
	 *  Number of milli seconds to wait for response to a read request
	 */
	private int socketTimeout		= 60 * 1000; 

	/**
	 * Overwritten by every getStore and getFolder call; the no-argument getFolder and getMessages
	 * and the finally blocks of the read methods work on these fields.
	 */
	private Folder folder 			= null; // normaly POP3 will have only INBOX folder
	private Store store 				= null;
	
	
	public POP3Client(){

	}

	/**
	 * Host name of the POP3 server used to create the POP3 Client.
	 *  
	 */
	public void setPopHost(String host) {
		this.popHost = host;
	}
	/**
	 * getPopHost
	 * @return
	 */
	public String getPopHost() {
		return popHost;
	}
	
	public void setPopPort(int port) {
		this.popPort = port;
	}
	public int getPopPort() {
		return popPort;
	}
	
	public void setPopSslPort(int port) {
		this.popSslPort = port;
	}
	public int getPopSslPort() {
		return popSslPort;
	}

	public void setUserName(String userName){
		this.userName = userName;	
	}
	public String getUserNAme() {
		return userName;
	}

	public void setPassword(String password){
		this.password = password;	
	}
	
	public String getPassword() {
		return password;
	}
	
	/**
	 * setPopS - true to use POP3 over SSL
	 * @param popS
	 */
	public void setPopS(boolean popS) {
		this.usePopS = popS;
	}
	
	/**
	 * getPopS
	 * @return
	 */
	public boolean getPopS() {
		return this.usePopS;
	}
	
	public void setTLS(boolean tlsEnabled) {
		this.tlsEnabled = tlsEnabled;
	}
	
	public boolean getTLS() {
		return this.tlsEnabled;
	}
	
	/**
	 * setMesgCount - sets last mail count to retrieve.
	 * @param mesgCount
	 */
	public void setMesgCount(int mesgCount) {
		this.mesgCount = mesgCount;
	}
	public int getMesgCount() {
		return mesgCount;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}
	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}
	public int getSocketTimeout() {
		return socketTimeout;
	}

	/**
	 * getSession
	 * @return
	 */
    public Session getSession(){

      Properties props = new Properties();
        
        // All SSL settings are applied only here; a plain POP3 connection sets only STARTTLS,
        // when it is requested.
        if(usePopS){
        	props.setProperty("mail.pop3.ssl.enable", "true");
        	// verify that the server certificate matches the host name
        	props.setProperty("mail.pop3.ssl.checkserveridentity", "true");
        	
        	// The socket factory port and the store port both get popSslPort, so the session alone
        	// also points at the SSL port.
        	props.setProperty("mail.pop3.socketFactory.port", new Integer(popSslPort).toString());
        	props.setProperty("mail.pop3.port", new Integer(popSslPort).toString());
        	
        	// STARTTLS is written explicitly either way, so the session never falls back to
        	// JavaMail's default for it.
        	if(tlsEnabled) {
        		props.setProperty("mail.pop3.starttls.enable", "true");
        	} else {
        		props.setProperty("mail.pop3.starttls.enable", "false");
        	}
        }
        else if(tlsEnabled) {
        	props.setProperty("mail.pop3.starttls.enable", "true");
        }
        // A zero or negative timeout leaves the key unset, and JavaMail's own default applies.
        if(socketTimeout > 0)
        	props.setProperty("mail.pop3.timeout", Integer.toString(socketTimeout));

        if(connectionTimeout > 0)
        	props.setProperty("mail.pop3.connectiontimeout", Integer.toString(connectionTimeout));
        
        // getInstance, unlike getDefaultInstance, builds a new Session on each call, so these
        // properties are not shared with other clients.
        Session session = Session.getInstance(props,null);
        
        return session;
    }

    /**
     * getStore - POP3
     * @param session
     * @return
     * @throws MessagingException
     */
	public Store getStore(Session session) throws MessagingException {
		// The store is kept in the field as well as returned, so the no-argument getFolder and the
		// finally blocks can reach it.
		URLName url 	= null;
		if(usePopS) {		
			url = new URLName("pop3s", popHost, popSslPort, "", userName, password);
			store 		= new POP3SSLStore(session, url);		
			store.connect(popHost, popSslPort, userName, password); 
		}
		else{			
			url = new URLName("pop3", popHost, popPort, "", userName, password);
			store = new POP3Store(session, url);		
			store.connect(popHost, popPort, userName, password); 
		}
		return store;
	}


	/**
	 * getFolder - POP3
	 * @return Folder
	 * @throws MessagingException
	 */
	public Folder getFolder()	throws MessagingException {

		// Uses the store field, so getStore must have run first; before that the field is null.
		return getFolder(store);
	
	}

	/**
	 * getFolder
	 * @param store - Store to be used to get the folder
	 * @return Folder
	 * @throws MessagingException
	 */
	public Folder getFolder(Store store)	throws MessagingException {

		/**
		 * if a folder other than INBOX is specified, then throw exception 
		 * because this POP3 client internally use only INBOX folder of mailbox.
		 * 
		 */
		if(!mailbox.equals("INBOX"))
			throw new MessagingException("For POP3, the only folder available is the INBOX.");
 
		// The folder is opened READ_WRITE below so that DELETED flags set by deleteMessage are
		// removed when closeFolder expunges.
		folder = store.getFolder(mailbox);
		/**
		 * open the folder in Read and write mode(READ_WRITE)
		 */
		folder.open(Folder.READ_WRITE);		
		
		return folder;
	}

	/**
	 * getMessages
	 * @return
	 * @throws MessagingException
	 */
	public Message[] getMessages()	throws MessagingException {

		return getMessages(store, folder);

	}
	
	/**
	 * getMessages
	 * @param store
	 * @param folder
	 * @return
	 * @throws MessagingException
	 */
	public Message[] getMessages(Store store, Folder folder)	throws MessagingException {

		// The store and folder arguments are replaced: each call opens a new session, store and
		// INBOX and records them in the fields.
		Session session 	= getSession();
		store 			= getStore(session);
		folder 			= getFolder();
		/*
		 * get messages sequentially(Message no. starting with 1)
		 * e.g. getMessages(2,3) will bring messages, 2 and 3
		 */

		Message[] messages = null;
		/**
		 * 
		 * instead of getting all mesg, only latest n no of mesg will be fetched 
		 * if mesgCount is explicitly set.
		 * if mesgCount is equal to Zero then entire mail box content will be fetched
		 * if mesgCount is below zero then entire mail box content will be fetched
		 */
		if(mesgCount > 0 && mesgCount < folder.getMessageCount()) {
			// Example: 10 messages with mesgCount 3 fetches numbers 8 to 10. When mesgCount is at
			// least the message count, all messages are fetched.
			messages = folder.getMessages(folder.getMessageCount() - mesgCount + 1 , folder.getMessageCount() );
		} else {
			messages = folder.getMessages();
		}

		return messages;
	}

	/**
	 * readMessages
	 * @throws MessagingException
	 */
	public Object[] readMessages() throws MessagingException, IOException {		
		
		try {
			ArrayList<String> mesg = new ArrayList<String>();
			// The list is filled from the last message to the first, so index 0 holds the newest.
			Message[] messages 	= getMessages();
	
			/**
			 * from the last mail to the first
			 */
	        for(int i=messages.length-1; i>=0; i--) {
	        	String mesgContent = getMesgContent(messages[i]);
	        	mesg.add(mesgContent);
	        }       
	             
			return mesg.toArray();
			
		} finally {

			// This closes the fields set by getMessages. Expunge is true, so any message flagged
			// as deleted is removed here.
			closeFolder(folder, true);
			disconnectStore(store);			
		}
	}


	/**
	 * readSubject
	 * @throws MessagingException
	 */
	public Object[] readSubject() throws MessagingException {		
		
		try {
			ArrayList<String> mesg = new ArrayList<String>();
			Message[] messages 	= getMessages();
	
			/**
			 * from the last mail to the first
			 */
	        for(int i=messages.length-1; i>=0; i--) {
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
	 * retrieveMessage - Retrieve message(INBOX) mesg with specified subject 
	 * @param subject
	 * @param deleteMessage - if true delete the mesg 
	 * @return
	 * @throws MessagingException
	 */
	public String retriveMessage(String subject, boolean deleteMessage) throws MessagingException, IOException {		
		
		try {
			Message[] messages 	= getMessages();

	        for(int i=messages.length-1; i>=0; i--) {
	        	// The match is exact and case-sensitive. The scan runs newest first, so only the
	        	// most recent matching message is returned or deleted.
	        	if(messages[i].getSubject() != null && messages[i].getSubject().equals(subject)) {
	        		String mesgContent = getMesgContent(messages[i]);
	        		
	        		if(deleteMessage) {
	        			// This only sets the flag; the message is removed when the finally block
	        			// closes the folder with expunge.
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
	 * checkMessage - Retrieve message(INBOX) mesg with specified subject 
	 * @param subject
	 * @param deleteMessage - if true delete the mesg 
	 * @return true if message with specified subject is available
	 * @throws MessagingException
	 */
	public boolean checkMessage(String subject, boolean deleteMessage) throws MessagingException, IOException {		
		
		// Returns true whenever a match is found, because getMesgContent always returns a string,
		// possibly an empty one.
		String mesg = retriveMessage(subject, deleteMessage);
		
		if(mesg != null) { 
			return true;
		}
			
		return false;
	}

	
	
	/**
	 * deleteMessage
	 * @param message
	 * @throws MessagingException
	 */
	public void deleteMessage(Message message) throws MessagingException {
		message.setFlag(Flags.Flag.DELETED, true);	
	}

	/**
	 * closeFolder
	 * @param folder
	 * @param expunge
	 * @throws MessagingException
	 */
	public void closeFolder(Folder folder, boolean expunge) throws MessagingException {
		// The null and isOpen checks let this run from a finally block even when connecting or
		// opening failed.
		if (folder != null && folder.isOpen()) {
			folder.close(expunge);
		}
	}

	/**
	 * disconnectStore
	 * @param store
	 * @throws MessagingException
	 */
	public void disconnectStore(Store store) throws MessagingException {

		// Same guard as closeFolder, so a store that never connected is skipped.
		if (store != null && store.isConnected()) {
			store.close();
		}
	}
	
	/**
	 * getMesgContent
	 * @param message
	 * @return
	 * @throws IOException
	 * @throws MessagingException
	 */
	private String getMesgContent(Message message) throws IOException, MessagingException {
		
		// Returns the whole raw message, headers included, decoded with the platform default
		// charset. Every line ends in "\n", including the last one. A null message gives "".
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
			while((line = reader.readLine()) != null) {
			    sb.append(line).append("\n");
			}
			return sb.toString();
		} finally {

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
