/*
 * A MIME message whose Message-ID header is the MD5 of the current time, the user id and a random
 * number below 100000, placed under a fixed domain.
 */
package com.calvodex.eum.mail.datacollection;

import com.calvodex.eum.util.Util;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.security.SecureRandom;
import java.util.Random;

class CustomMimeMessage extends MimeMessage {
	    /**
	     * The value -1 is used when setUserID is never called.
	     */
	    Long userid = -1L;
	    public CustomMimeMessage(Session session) throws MessagingException {
	        super(session);
	    }

	    public void setUserID(Long userid) {
	        this.userid = userid;
	    }

	    /**
	     * Jakarta Mail calls this hook when message headers are updated, so each save assigns a
	     * new ID.
	     */
	    protected void updateMessageID() throws MessagingException {
	        StringBuilder messageID = new StringBuilder();
	        Random randomNum = new SecureRandom();
	        // The three values are concatenated with no separator before hashing.
	        messageID.append(System.currentTimeMillis()).append(userid).append(randomNum.nextInt(100000));
	        setHeader("Message-ID", "<"+Util.getMD5String(messageID.toString())+"@monitor.example>");

	    }
}
