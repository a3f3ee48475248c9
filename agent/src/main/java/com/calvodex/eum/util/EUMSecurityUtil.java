/*
 * Guards the agent's inputs and stored files. It deserializes objects through a byte-limited
 * stream with a class allow-list, checks file paths against the agent's home and install
 * directories, wraps streams in AES counter-mode encryption, and filters address lists by the
 * private-IP setting. Encryption and decryption share one derivation, generateKey, which mixes the
 * caller's key with the leading digits of a numeric id to build the 16-byte IV. Both sides must
 * therefore pass the same id and key to get matching streams. All members are static and hold no
 * changing state.
 */
package com.calvodex.eum.util;

import com.calvodex.eum.agent.poller.integration.LinuxServerAgent;
import com.calvodex.eum.agent.util.ObjectHolder;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EUMSecurityUtil {

	/**
	 * Message of the exception getPublicAddresses throws when the private-IP rule removes every
	 * address.
	 */
	public static final String PRIVATE_IP_RESTRICTED_ERR = "Private IP Monitoring restricted";

	/**
	 * Counter mode with no padding keeps ciphertext the same length as plain text and needs a
	 * 16-byte IV, which encryptFile and decryptFile derive rather than store.
	 */
	private static final String DFS_CIPHER = "AES/CTR/NoPadding";

	/**
	 * Pad characters appended to the id digits in getUniqueCharArray; at most seven are used,
	 * since the id always has at least one digit.
	 */
	private static String specialCharString = "$#@&^*!:";

	/**
	 * Same as the six-argument form with closeStream true, so the caller's stream is closed once
	 * reading ends or fails.
	 */
	public static <T> T safeReadObject(Class<?> type, List<Class<?>> safeTypes, long maxNumberOfObjects, long maxNumberOfStreamBytes, InputStream stream)
			throws ClassNotFoundException, IOException {
		return safeReadObject(type, safeTypes, maxNumberOfObjects, maxNumberOfStreamBytes,
                stream, true);
    }

	/**
	 * Reads a single object and returns null instead of throwing if readObject fails for any
	 * reason, including the byte limit or a class outside the allow-list. Only failures while
	 * building the ObjectInputStream propagate. The cast to T is unchecked, so a wrong T shows up
	 * as ClassCastException at the caller.
	 */
	public static <T> T safeReadObject(Class<?> type, List<Class<?>> safeTypes, final long maxNumberOfObjects, final long maxNumberOfStreamBytes,
			InputStream stream, boolean closeStream) throws IOException, ClassNotFoundException {
		// Counts every byte pulled through either read method and throws SecurityException as soon
		// as the total passes maxNumberOfStreamBytes; with a limit of 100, the read that brings
		// the count to 101 fails. The stream header read by the ObjectInputStream constructor
		// counts too.
		InputStream lis = new FilterInputStream(stream) {
			private long len = 0;
			public int read() throws IOException {
				int val = super.read();
				if (val != -1) {
					len += 1;
					checkLength();
				}
				return val;
			}
			public int read(byte[] b, int off, int len) throws IOException {
				int val = super.read(b, off, len);
				if (val > 0) {
					this.len += val;
					checkLength();
				}
				return val;
			}
			private void checkLength() throws IOException {
				if (len > maxNumberOfStreamBytes) {
                    throw new SecurityException(
                            "Security violation: attempt to deserialize too many bytes from stream. Limit is " + maxNumberOfStreamBytes);
				}
			}
		};
		final ObjectInputStream ois;
		try {
		ois = new ObjectInputStream(lis) {
			private int objCount = 0;
			boolean resolvingEnabled = enableResolveObject(false);

			protected Object resolveObject(Object obj) throws IOException {
				ObjectHolder.getInstance().getLogger("REALBROWSER")
						.info("Objects details : Object Type : " + obj.getClass() + " : " + obj);
				if (maxNumberOfObjects != -1 && objCount++ > maxNumberOfObjects) {
                    throw new SecurityException(
                            "Security violation: attempt to deserialize too many objects from stream. Limit is " + maxNumberOfObjects);
				}
				return super.resolveObject(obj);
			}

			// The class is loaded by the default lookup first, then accepted only if it is an
			// array, exactly the requested type, String, any Number subtype, or listed in
			// safeTypes; anything else stops the read with SecurityException.
			protected Class<?> resolveClass(ObjectStreamClass osc) throws IOException, ClassNotFoundException {
				Class<?> clazz = super.resolveClass(osc);
				if (clazz.isArray() || clazz.equals(type) || clazz.equals(String.class) || Number.class.isAssignableFrom(clazz)
						|| safeTypes.contains(clazz)) {
					return clazz;
                }
                throw new SecurityException("Security violation: attempt to deserialize unauthorized " + clazz);
			}
		};
		} catch (final IOException | RuntimeException e) {
			// The constructor reads the stream header, so it can fail on short or oversized input;
			// the caller's stream is closed here only when closing was requested.
			if (closeStream) {
				stream.close();
			}
			throw e;
		}

		// Error subclasses are caught as well as exceptions, so any failure inside readObject ends
		// as a printed stack trace and a null result.
		try {
			return (T) ois.readObject();
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		} catch (final Error e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (ois != null && closeStream) {
					// Closing the ObjectInputStream also closes the counting filter and the
					// caller's stream beneath it.
					ois.close();
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Canonicalizes the path first so links and relative segments are resolved before any check. A
	 * path is accepted if it lies under eum.home, or under the working directory when that
	 * property is unset, or under either agent install path.
	 */
	public static boolean isValidFilePath(String fullFilePath) {
		try {
			if (fullFilePath != null) {
				fullFilePath = new File(fullFilePath).getCanonicalPath();
				// A canonical path has no '..' segments left, so this rejects names that merely
				// contain two dots, and any '~'.
				if (fullFilePath.contains("..") || fullFilePath.contains("~")) {
					return Boolean.FALSE;
				}
				File check;
				if (System.getProperty("eum.home") != null) {
					check = new File(System.getProperty("eum.home"));
				} else {
					// An empty File canonicalizes to the current working directory.
					check = new File("");
				}
				if (fullFilePath.startsWith(check.getCanonicalPath())) {
					return Boolean.TRUE;
                }
                if (fullFilePath.startsWith(LinuxServerAgent.getRootAgentPath())
                        || (LinuxServerAgent.getNonRootAgentPath() != null && fullFilePath.startsWith(LinuxServerAgent.getNonRootAgentPath()))) {
                    return Boolean.TRUE;
                }
            }
        } catch (Exception exe) {
            EUMLog.log("DEBUG", "Exception while validating the file path " + exe);
        }
        // Reached when the path is null, matched no accepted prefix, or threw during checking;
        // paths containing '..' or '~' never get here.
        return Util.isWhiteListedPathInIDC(fullFilePath);
    }

	/**
	 * Method wraps provided plain stream with an Encryption, so that data written
	 * to the stream got encrypted.
	 * 
	 * @param uniqueId
	 * @param encryptionKey
	 * @param plainStream
	 * @return
	 */
	public static OutputStream encryptFile(long uniqueId, String encryptionKey, OutputStream plainStream)
            throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {
		// The key's UTF-8 bytes become the AES key directly, so it must encode to 16, 24 or 32
		// bytes or init throws InvalidKeyException.
		SecretKey secKey = new SecretKeySpec(encryptionKey.getBytes("UTF-8"), "AES");
		// The IV is the 16 characters from generateKey converted with the platform charset;
		// decryptFile derives it the same way, so the same uniqueId and key must be used on both
		// sides.
		IvParameterSpec ivSpec = new IvParameterSpec(generateKey(uniqueId, encryptionKey, 16).getBytes());
		Cipher encryptCipher = Cipher.getInstance(DFS_CIPHER);
		encryptCipher.init(Cipher.ENCRYPT_MODE, secKey, ivSpec);
		// Data is encrypted as it is written; closing the returned stream finishes the cipher and
		// closes plainStream.
		return new CipherOutputStream(plainStream, encryptCipher);
	}

	/**
	 * Decrypt the Encrypted byte response and returns decrypted InputStream.
	 * 
	 * @param encryptionKey
	 * @param encryptedStream
	 * @return
	 * @throws NoSuchPaddingException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidAlgorithmParameterException
	 * @throws InvalidKeyException
	 */
	public static InputStream decryptFile(long uniqueId, String encryptionKey, InputStream encryptedStream)
            throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {
		SecretKey secKey = new SecretKeySpec(encryptionKey.getBytes("UTF-8"), "AES");
		IvParameterSpec ivSpec = new IvParameterSpec(generateKey(uniqueId, encryptionKey, 16).getBytes());
		Cipher decryptCipher = Cipher.getInstance(DFS_CIPHER);
		decryptCipher.init(Cipher.DECRYPT_MODE, secKey, ivSpec);
		// Counter-mode decryption mirrors encryption byte for byte; a wrong key or id yields
		// unreadable bytes rather than an exception.
		return new CipherInputStream(encryptedStream, decryptCipher);
	}

	/**
	 * Interleaves characters of encryptionKey with the padded id digits, each wrapping round when
	 * used up. uniqueId is divided by 10^12 first and must stay above zero, so ids below
	 * 1,000,000,000,000 throw IllegalArgumentException. Each loop pass appends two characters and
	 * advances i by two, giving length characters for an even length and one more for an odd one.
	 */
	public static String generateKey(long uniqueId, String encryptionKey, int length) {
		uniqueId = uniqueId / (1000000000000L);
		if (uniqueId <= 0) {
			throw new IllegalArgumentException("Invalid Unique Id");
		}
		char[] initialKey = encryptionKey.toCharArray();
		int firstDigit = getFirstDigit(uniqueId);
		char[] userIdArray = getUniqueCharArray(uniqueId);
		int userIdlength = userIdArray.length;
		int initialKeylength = initialKey.length;
		StringBuffer sb = new StringBuffer();
		int j = 0;
		int k = 0;
		// Passes where i is a multiple of firstDigit + 1 put the id character first; the others
		// put the key character first. Example: uniqueId 123456789012345 gives 123, firstDigit 1
		// and id characters 123$#@&^. The divisor 2 never divides the odd i seen here, so key
		// abcdefghijklmnop with length 16 yields a1b2c3d$e#f@g&h^.
		for (int i = 1; i <= length; i++) {
			if (i % (firstDigit + 1) == 0) {
				sb.append(userIdArray[j]);
				j++;
				if (j == userIdlength) {
					j = 0;
				}
				i++;
				sb.append(initialKey[k]);
				k++;
				if (k == initialKeylength) {
					k = 0;
				}
			} else {
				sb.append(initialKey[k]);
				k++;
				if (k == initialKeylength) {
					k = 0;
				}
				i++;
				sb.append(userIdArray[j]);
				j++;
				if (j == userIdlength) {
					j = 0;
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Drops trailing digits until one remains; 123 gives 1.
	 */
	private static int getFirstDigit(long n) {
		while (n > 9) {
			n = n / 10;
		}
		return (int) n;
	}

	/**
	 * Pads to exactly eight characters. The id here is uniqueId / 10^12, which fits in at most
	 * seven digits, so at least one pad character is always added; 123 becomes 123$#@&^.
	 */
	private static char[] getUniqueCharArray(long uniqueId) {
		String uniqueIdString = String.valueOf(uniqueId);
		// Pads the id to 8 characters with the special characters
		return uniqueIdString.concat(specialCharString.substring(0, 8 - uniqueIdString.length())).toCharArray();
	}

	/**
	 * @param inetAddresses
	 * @return The IP addresses that will be monitored by EUM Agent.
	 * @throws UnsupportedOperationException
	 */
	public static InetAddress[] getPublicAddresses(InetAddress[] inetAddresses) throws UnsupportedOperationException {
		// A null or empty input returns null rather than an empty array.
		if (inetAddresses == null || inetAddresses.length == 0) {
			return null;
		}

		List<InetAddress> filteredAddresses = new LinkedList<>();
		// Read once so that every address is judged by the same setting.
		boolean isPrivateIPRestricted = IPChecker.isPrivateIPRestricted();
		for (InetAddress inetAddress : inetAddresses) {

			// Do not monitor private IPs based on config.
			if (isPrivateIPRestricted && IPChecker.isPrivateIp(inetAddress)) {
				continue;
			}

			filteredAddresses.add(inetAddress);
		}

		// With the rule off nothing is removed from the non-empty input, so an empty result can
		// only come from filtering; callers then get PRIVATE_IP_RESTRICTED_ERR instead of an empty
		// array.
		if (isPrivateIPRestricted && filteredAddresses.isEmpty()) {
			throw new UnsupportedOperationException(PRIVATE_IP_RESTRICTED_ERR);
		}

		return filteredAddresses.toArray(new InetAddress[0]);
	}
}
