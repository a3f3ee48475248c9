package com.calvodex.eum.agent.util;

import com.calvodex.eum.util.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import java.util.Base64;

/**
 * <br>
 * Class used to Encrypt/Decrypt content to file
 * <br>
 */
public class FileEncryptUtil {

    /**
     * Shared by every call and left in ENCRYPT_MODE; decryptFile0 builds its own decrypt cipher
     * from this cipher's IV, so the same key and IV serve both directions.
     */
    private static Cipher cipher                = null;
    private static String alg                   = "AES/CBC/PKCS5Padding";
    private static Key key                      = null;
    private static FileEncryptUtil feuInstance  = null;

    // constructor to initialize Key,Iv bytes and Cipher object
    private FileEncryptUtil() {
        try{
            Base64.Decoder base64decoder = Base64.getMimeDecoder();
            byte[] encodedKey   =   null;
            encodedKey  =   base64decoder.decode(Constants.getFileKey());
            // AES accepts only 16, 24 or 32 key bytes; any other decoded length makes init below
            // throw.
            key =   new SecretKeySpec(encodedKey, 0, encodedKey.length, "AES");
            cipher   =   Cipher.getInstance(alg);
            if(Constants.getFileIV() != null) {
                byte[] iv   =   base64decoder.decode(Constants.getFileIV());
                cipher.init(Cipher.ENCRYPT_MODE, key,new IvParameterSpec(iv));
            }else {
                // With no IV supplied, CBC init picks a random IV. It is written back through
                // Constants.setFileIV so later decryption can use the same value.
                cipher.init( Cipher.ENCRYPT_MODE, key);
                IvParameterSpec spec = cipher.getParameters().getParameterSpec(IvParameterSpec.class);
                byte[] iv   =   spec.getIV();
                Base64.Encoder base64encoder =   Base64.getEncoder();
                Constants.setFileIV(base64encoder.encodeToString(iv));
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** method to create instance for FileEncryptUtil class  */
    public static void generateIV() {
        if (feuInstance == null) {
            feuInstance =   new FileEncryptUtil();
        }
    }

    /** 
     * method  to encrypt the given String to given file path
     * @param   content   String to be encrypted to file
     * @param   fileLoc   path of file where content to be Encrypted
     * @return boolean   returns  <code>TRUE</code>  if success  <br> <code>FALSE</code> otherwise 
     */
    public static boolean encryptFile(String content, String fileLoc) {
        if(feuInstance  ==  null) {
            feuInstance =   new FileEncryptUtil();
        }
        return feuInstance.encryptFile0(content, fileLoc);
    }

    /** 
     * decrypt the given file content
     * @param   fileLoc     path of file to be Decrypted
     * @return String   returns Decrypted String <br> else returns <code>NULL</code>
     */
    public static String decryptFile(String fileLoc){
        if(feuInstance  ==  null) {
            feuInstance =   new FileEncryptUtil();
        }
        return feuInstance.decryptFile0(fileLoc);
    }

    /** 
     * method  to encrypt the given String to given file path
     * @param   content   String to be encrypted to file
     * @param   fileLoc   path of file where content to be Encrypted
     * @return boolean   returns  <code>TRUE</code>  if success  <br> <code>FALSE</code> otherwise 
     */
    private boolean encryptFile0(String content, String fileLoc){
        // Null content returns false before any file or directory is touched.
        if (content ==  null) {
            return false;
        }
        File fileToCreate   =   new File(fileLoc);
        
        // mkdirs and createNewFile failures are not fatal here; opening the stream below is what
        // decides success.
        if (fileToCreate.getParent() != null) {
            new File(fileToCreate.getParent()).mkdirs();
        }
        if (!fileToCreate.exists()) {
            try {
                fileToCreate.createNewFile();
            }catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileOutputStream fos      =   null;
        CipherOutputStream cos    =   null;
        try{
            // Opening without append truncates any earlier content of the file.
            fos =   new FileOutputStream(fileToCreate);
            cos =   new CipherOutputStream(fos, cipher);  
            cos.write(content.getBytes(Charset.forName("UTF-8")));
            cos.flush();
        }  catch(Exception e){
            e.printStackTrace();
            return false;
        } finally{
            // Closing the cipher stream runs doFinal, which writes the last PKCS5-padded block.
            // For example, 20 bytes of text become 32 bytes on disk. doFinal also returns the
            // shared cipher to its initialized state, so the next call reuses the same IV.
            if (cos != null) {
                try {
                    cos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached even when a close failed; only a write failure returns false.
        return true;
    }

    /** 
     * decrypt the given file content
     * @param   fileLoc     path of file to be Decrypted
     * @return String   returns Decrypted String <br> else returns <code>NULL</code>
     */
    private String decryptFile0(String fileLoc) {
        // Returns null if the file is missing or on any key, padding or read error.
        StringBuilder           fileContent     =   new StringBuilder();
        FileInputStream         fin             =   null;
        CipherInputStream       cin             =   null;
        BufferedReader          br              =   null;    
        File                    fileToDecrypt   =   new File(fileLoc);
        if (!fileToDecrypt.exists()) {
            return null;
        }
        try {
            Cipher cipherToDecrypt  =   Cipher.getInstance(alg);
            cipherToDecrypt.init(Cipher.DECRYPT_MODE, key,new IvParameterSpec(cipher.getIV()));
            fin             =   new FileInputStream(fileToDecrypt);  
            cin             =   new CipherInputStream(fin, cipherToDecrypt);  
            br              =   new BufferedReader(new InputStreamReader(cin,Charset.forName("UTF-8")));    
            String line     =   null;
            // readLine drops line terminators and "\n" is appended to each line, so "a\r\nb" comes
            // back as "a\nb\n".
            while ((line = br.readLine()) != null) {   
                fileContent.append(line).append("\n");  
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }finally {
            // Each close has its own try, so one failing close does not skip the others.
            try {
                if (br != null) {
                    br.close();
                }
            } catch (Exception ioe) {ioe.printStackTrace();}
            try {
                if (cin != null) {
                    cin.close();
                }
            } catch (Exception ioe) {ioe.printStackTrace();}
            try {
                if (fin != null) {
                    fin.close();
                }
            } catch (Exception ioe) {ioe.printStackTrace();}
        }
        return fileContent.toString();
    }
}
