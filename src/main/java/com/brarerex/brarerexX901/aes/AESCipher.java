package com.brarerex.brarerexX901.aes;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCipher {
    private static final String KEY = "AES_KEY_HERE";
    private static final String charset = "UTF-8";
    private static final String IV_STRING="ping";

    /**
     * Shared by genIV_STRING and genKEY, so each one empties it before building. toString returns
     * a separate String.
     */
    private static StringBuilder sb=new StringBuilder();
    public static String genIV_STRING(){
        sb.delete(0,sb.length());
        // Pads to 16 spaces, which is 16 bytes in UTF-8, the IV size CBC requires for AES.
        while (sb.length()<16){
            sb.append(" ");
        }
        return sb.toString();
    }

    public static String genKEY(){
        sb.delete(0,sb.length());
        sb.append("AES_KEY_HERE");
        // Pads with spaces to at least 16 characters and keeps a longer value as is. The UTF-8 key
        // bytes must come to 16, 24 or 32, or cipher init throws InvalidKeyException.
        while (sb.length()<16){
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Output decrypts with aesDecryptString only when key equals genKEY(), because decryption
     * always uses that key.
     */
    public static String aesEncryptString(String content,String key)
            throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException,
            UnsupportedEncodingException {
        byte[] bytes_content = content.getBytes(charset);
        byte[] bytes_KEY = key.getBytes(charset);
        // Base64.DEFAULT inserts line breaks, and decoding with DEFAULT accepts them. For example,
        // 20 plaintext bytes pad to 32 cipher bytes, which encode to 44 Base64 characters.
        byte[] bytes_encrypt = aesEncryptBytes(bytes_content, bytes_KEY);
        // Encoding byte array into Base64 string
        String str_encrypt = Base64.encodeToString(bytes_encrypt, Base64.DEFAULT);

        return str_encrypt;
    }

    // decryption
    public static String aesDecryptString(String content)
            throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException,
            UnsupportedEncodingException {

        byte[] encryptedData = Base64.decode(content, Base64.DEFAULT);
        byte[] decryptData = aesDecryptBytes(encryptedData,genKEY().getBytes(charset));

        return new String(decryptData,charset);
    }


    public static byte[] aesEncryptBytes(byte[] content, byte[] key)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException,
            UnsupportedEncodingException {
        return cipherOperation(content, key, Cipher.ENCRYPT_MODE);
    }

    // decryption
    public static byte[] aesDecryptBytes(byte[] content, byte[] key)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException,
            UnsupportedEncodingException {
        return cipherOperation(content, key, Cipher.DECRYPT_MODE);
    }

    private static byte[] cipherOperation(byte[] content, byte[] keyStr,
                                          int mode) throws UnsupportedEncodingException,
            NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException {

        // AES key built directly from the given key bytes
        SecretKeySpec secretKeySpec = new SecretKeySpec(keyStr, "AES");

        // Initial vector: 16 spaces
        byte[] IV=genIV_STRING().getBytes(charset);
        IvParameterSpec initialVector = new IvParameterSpec(IV);

        //Get the encryption or decryption object and initialize the encryption method and padding method
        // PKCS7 is equivalent to PKCS5. In the AES algorithm, a block is processed and 16 bytes are processed at a time.
        // PKCS5Padding padding is shown as follows: (PKCS5/PKCS7 almost the same)
        //Suppose the data block is: "...... 61 61 61" (hex notation) The last line is 3 digits until block 16
        // Padding method: fill the remaining 13 bytes, each byte is 13 (hex 0d)
        // Convert hex to ASCII code as “\ r \ r \ r \ r \ r \ r......”
        // If the last line is a zero byte and happens to be aligned in 16 bytes, 0x 10 is used as a pad.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Both modes use the same fixed IV, which is what lets aesDecryptBytes reverse
        // aesEncryptBytes. A wrong key usually surfaces from doFinal as BadPaddingException.
        cipher.init(mode, secretKeySpec, initialVector);

        // Encrypted or decrypted according to the mode initialized above
        return cipher.doFinal(content);
    }
}
