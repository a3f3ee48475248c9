/*
 * Keystore and TLS helpers: writing a certificate into a new JKS file, loading JKS files, merging
 * PFX (PKCS12) keys into a JKS file, building an SSLContext and an Apache HTTP client socket
 * factory, and fetching a remote host's certificate chain. createSSLSocketFactory drives
 * createSSLContext, which loads stores through getKeyStore and wraps them with createKeyManagers
 * and createTrustManagers. The loading and manager helpers print checked exceptions and carry on,
 * so callers can get null or partly built objects instead of an exception.
 */
package com.calvodex.eum.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class SSLUtil {
	public static final String X_509 = "X.509";
	public static final String KEYSTORE_TYPE_JKS = "JKS";
	public static final String KEYSTORE_TYPE_PKCS12 = "PKCS12";
	public static final String TLS = "TLS";
	
	public static void importCertificate(String x509CertificateFile, String keyStoreFilePath, String keyStorePassword, String certificateAliasName) throws Exception{
		/*
		 * Declare Input Streams / Output Streams
		 */
		BufferedInputStream bis = null;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try{
			//get the keystore
			KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE_JKS);
			// Loading with null creates an empty store, so the written file holds only this one
			// certificate entry and replaces whatever the target file contained.
			ks.load(null, null);
			
			//get the certificate factory
			CertificateFactory certFactory = CertificateFactory.getInstance(X_509);
			
			//load file as stream and convert stream to certificate using certificate factory
			File f = new File(x509CertificateFile);
			fis = new FileInputStream(f);
			bis = new BufferedInputStream(fis);
			X509Certificate cert = (X509Certificate) certFactory.generateCertificate(bis);
			
			//set the certificate entry.
			ks.setCertificateEntry(certificateAliasName, cert);
			
			//store to file
			File keyStoreFile = new File(keyStoreFilePath);
			fos = new FileOutputStream(keyStoreFile);
			ks.store(fos, keyStorePassword.toCharArray());
		}catch(Exception e){
			e.printStackTrace();
			// The failure is printed and then rethrown, and the finally block still closes each
			// stream that was opened.
			throw e;
		}finally{
			if(bis != null){
				bis.close();
			}
			if(fis != null){
				fis.close();
			}
			if(fos != null){
				fos.close();
			}
		}
	}
	
	/**
	 * A null or empty password is rejected before anything is opened. If the JKS type cannot be
	 * obtained the method returns null, and if reading or parsing the file fails it returns a
	 * store that was never loaded, so a missing file or a wrong password raises no exception here.
	 */
	public static KeyStore getKeyStore(String keyStoreFilePath, String keyStorePassword){
		if(keyStorePassword == null || keyStorePassword.equals("")){
			throw new IllegalArgumentException("KeyStore Password cannot be null or empty");
		}
		KeyStore keyStore = null;
		/*
		 * Get KeyStore of type JKS.
		 */
		try{
			keyStore = KeyStore.getInstance(KEYSTORE_TYPE_JKS);
		}catch (KeyStoreException e1) {
			e1.printStackTrace();
		}
		InputStream is = null;
		try {
			is = new File(keyStoreFilePath).toURL().openStream();
			if(keyStore != null){
				keyStore.load(is, keyStorePassword.toCharArray());
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} finally {
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return keyStore;
	}
	
	
	
	/**
	 * HTTP client socket factory over the TLS context built from these stores (see createSSLContext).
	 */
	public static SSLSocketFactory createSSLSocketFactory(String keyStoreFilePath, String keyStorePassword,
			String trustStoreFilePath, String trustStorePassword, String alias) throws Exception{
		return new SSLSocketFactory(createSSLContext(keyStoreFilePath, keyStorePassword, trustStoreFilePath, trustStorePassword, alias));
	}

	/**
	 * Builds the TLS context in a fixed order: the key store is loaded and turned into key
	 * managers, and then a trust store is loaded only when both its path and its password are
	 * given.
	 */
	private static SSLContext createSSLContext(final String keyStoreFilePath, 
			final String keyStorePassword, final String trustStoreFilePath, 
			final String trustStorePassword, final String alias) throws Exception{
		KeyManager[] keyStoreManagers = null;
		TrustManager[] trustStoreManagers = null;

		KeyStore keyStore = getKeyStore(keyStoreFilePath, keyStorePassword);

		PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, keyStorePassword.toCharArray());
		X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
		keyStoreManagers = createKeyManagers(keyStore, keyStorePassword);

		SSLContext context = SSLContext.getInstance(TLS);


		if(trustStoreFilePath != null && trustStorePassword != null) {
			KeyStore trustStore = getKeyStore(trustStoreFilePath, trustStorePassword);
			trustStoreManagers = createTrustManagers(trustStore);
		}

		// Initialize the SSLContext to work with our key managers.
		context.init(keyStoreManagers, trustStoreManagers, null);
		return context;
	}

	/**
	 * Trust managers of the platform default algorithm over the given store; returns null if the
	 * factory cannot be obtained, and createSSLContext passes that null on so the defaults apply.
	 */
	private static TrustManager[] createTrustManagers(KeyStore trustStore) {
		TrustManagerFactory trustFactory = null;
		try {
			trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory
					.getDefaultAlgorithm());

			trustFactory.init(trustStore);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}

		TrustManager[] trustManagers = null;
		if(trustFactory != null){
			trustManagers = trustFactory.getTrustManagers();
		}
		return trustManagers;
	}


	/**
	 * Rejects a null store or an empty password before creating the factory, and returns null when
	 * no factory of the default algorithm can be obtained.
	 */
	private static KeyManager[] createKeyManagers(KeyStore keyStore, String keyStorePassword) {
		KeyManagerFactory managerFactory = null;
		if (keyStore == null) {
			throw new IllegalArgumentException("Keystore cannot be null.");
		}
		if (keyStorePassword == null || keyStorePassword.equals("")) {
			throw new IllegalArgumentException("Keystore password cannot be null or empty");
		}
		try {
			managerFactory = KeyManagerFactory.getInstance(KeyManagerFactory
					.getDefaultAlgorithm());

			managerFactory.init(keyStore, keyStorePassword.toCharArray());
		} catch (NoSuchAlgorithmException nsae) {
			nsae.printStackTrace();
		} catch (KeyStoreException kse) {
			kse.printStackTrace();
		} catch (UnrecoverableKeyException uke) {
			uke.printStackTrace();
		}
		KeyManager[] keyManagers = null;
		if(managerFactory != null){
			keyManagers = managerFactory.getKeyManagers();
		}
		return keyManagers;
	}

	/**
	 * Copies every private key entry of the PFX file, with its certificate chain, into the JKS
	 * file and protects each key with the JKS password; entries without a key are not copied.
	 */
	public static void convertPfxFormatToJKSFormat(String pfxFile, String pfxPassword, String keyStoreFilePath, String keyStorePassword, String aliasName) throws Exception{
		FileInputStream fis = null;
		FileOutputStream fos = null;
		File pkcsFile = new File(pfxFile);
		File jksFile = new File(keyStoreFilePath);
		// A missing JKS file is created empty, so the length test below treats it as a new store.
		if(!jksFile.exists()){
			jksFile.createNewFile();
		}
		if(!pkcsFile.canRead()){
			throw new Exception("Unable to access PFX File with file name :"+pfxFile);
		}
		
		/*
		 * Get KeyStores of type PKCS12 and JKS.
		 */
		KeyStore pkcs12KeyStore = KeyStore.getInstance(KEYSTORE_TYPE_PKCS12);
		KeyStore jksKeyStore = KeyStore.getInstance(KEYSTORE_TYPE_JKS);
		try{
			fis = new FileInputStream(pkcsFile);
			pkcs12KeyStore.load(fis, pfxPassword.toCharArray());
			// An empty file starts a fresh store; otherwise the existing JKS is loaded with
			// keyStorePassword, so its entries are kept alongside the imported ones.
			if(jksFile.length() == 0L){
	    		jksKeyStore.load(null, null);
	    	}else{
	    		FileInputStream jksIn = new FileInputStream(jksFile);
	    		try{
	    			jksKeyStore.load(jksIn, keyStorePassword.toCharArray());
	    		}finally{
	    			jksIn.close();
	    		}
	    	}
			Enumeration<String> enu = pkcs12KeyStore.aliases();
			boolean aliasExist = false;
			while(enu.hasMoreElements()){
				String tmpAlias = enu.nextElement();
				if(pkcs12KeyStore.isKeyEntry(tmpAlias)){
					Key privateKey = pkcs12KeyStore.getKey(tmpAlias, pfxPassword.toCharArray());
					Certificate[] certificateChain = pkcs12KeyStore.getCertificateChain(tmpAlias);
					// With aliasName set, every key entry is written under that one alias, so a
					// later entry replaces an earlier one and only the last is kept.
					if(aliasName != null){
						tmpAlias = aliasName;
					}
					jksKeyStore.setKeyEntry(tmpAlias, privateKey, keyStorePassword.toCharArray(), certificateChain);
				}
				// Set for any alias, key entry or not, so the check below fails only when the PFX
				// holds no entries at all.
				aliasExist = true;
			}
			if(!aliasExist){
				throw new Exception("No alias exists in the Certificate. Check it is a valid certificate.");
			}
			
			
			// The output stream is opened only after the existing JKS has been read, because
			// opening it truncates the file.
			fos = new FileOutputStream(jksFile);
			jksKeyStore.store(fos, keyStorePassword.toCharArray());
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}finally{
			if(fis != null){
				fis.close();
			}
			if(fos != null){
				fos.close();
			}
		}
	}
	
	/**
	 * This method helps to get certificates in real time.
	 * @param host
	 * @return
	 * @throws Exception
	 */
	
	public static Certificate[] getCertificates(String host) throws Exception{
		// Opens an HTTPS connection to the root of host, which may carry a port as host:port,
		// waits at most ten seconds each to connect and to read, and returns the chain the server
		// presented during the handshake.
		URL destinationURL = new URL("https://"+host);
		HttpsURLConnection conn = (HttpsURLConnection) destinationURL.openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		conn.connect();
		return conn.getServerCertificates();
	}
	
}
