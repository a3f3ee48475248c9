package com.calvodex.eum.windowsazure.authenticate;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Shared Key signing for the table service: VERB, Content-MD5, Content-Type and the date
 * (x-ms-date), one a line, then the canonicalized resource "/account/table". The table must be
 * set before each request.
 */
public class TableServiceSharedKeyCredential extends SharedKeyCredential {

	private String tableName;

	public TableServiceSharedKeyCredential(String accountName, String accountKey) {
		super(accountName, accountKey);
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	@Override
	protected String getStringToSign(HttpRequestBase request) {
		// the path as the request sends it, spaces escaped as TableStorageClient does
		return request.getMethod() + "\n" + getHeaderValue(request, "Content-MD5") + "\n" + getHeaderValue(request, "Content-Type") + "\n"
				+ getHeaderValue(request, "x-ms-date") + "\n" + "/" + accountName + "/" + tableName.replaceAll(" ", "%20");
	}
}
