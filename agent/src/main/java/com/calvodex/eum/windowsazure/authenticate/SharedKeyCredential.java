package com.calvodex.eum.windowsazure.authenticate;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Signs a storage request with the account key (Shared Key authentication): the string to sign of
 * the request is signed with HMAC-SHA256 under the Base64-decoded key and sent as
 * "Authorization: SharedKey account:signature". Each storage service builds its own string to
 * sign.
 */
public abstract class SharedKeyCredential {

	protected String accountName;

	private byte[] accountKey;

	public SharedKeyCredential(String accountName, String accountKey) {
		this.accountName = accountName;
		this.accountKey = Base64.decodeBase64(accountKey.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The request must already carry its x-ms-date and x-ms-version headers, since they are
	 * signed.
	 */
	public void setSharedKeyInRequest(HttpRequestBase request) {
		String signature = sign(getStringToSign(request));
		request.setHeader("Authorization", "SharedKey " + accountName + ":" + signature);
	}

	protected abstract String getStringToSign(HttpRequestBase request);

	private String sign(String stringToSign) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(accountKey, "HmacSHA256"));
			return new String(Base64.encodeBase64(mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Unable to sign the request", e);
		}
	}

	/**
	 * Value of the first header of that name, or "" when the request has none.
	 */
	protected static String getHeaderValue(HttpRequestBase request, String name) {
		Header header = request.getFirstHeader(name);
		return (header != null) ? header.getValue() : "";
	}
}
