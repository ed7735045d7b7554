package com.zentalia.statistics.utils;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StatisticsAESUtil {
    private static final String defaultV = "0";
    private final static String HEX = "0123456789ABCDEF";
    private static final int keyLenght = 16;

    /**
     * Writes one byte as two uppercase hex digits. The 0x0f masks drop sign extension, e.g.
     * (byte)0xA5 gives "A5".
     */
    private static void appendHex(StringBuffer sb, byte b) {
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }

    /**
     * Expects str as hex digit pairs, the form toHex produces, not the Base64 that encrypt
     * returns.
     */
    public static String decrypt(String key, String str) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        key = toMakekey(key, keyLenght, defaultV);
        // The padded key's bytes must total 16, 24 or 32, or init throws InvalidKeyException.
        // toMakekey only lengthens, so a 17-character key fails.
        byte[] raw = key.getBytes();
        return new String(decrypt(raw, toByte(str)), "utf-8");
    }

    private static byte[] decrypt(byte[] raw, byte[] encrypted) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

        Cipher cipher = Cipher.getInstance("AES");

        cipher.init(Cipher.DECRYPT_MODE, skeySpec, (IvParameterSpec) null); // "AES" is ECB, which takes no IV

        return cipher.doFinal(encrypted);
    }

    /**
     * Writes the decrypted content to path + out. No separator is inserted, so path must end with
     * one. I/O errors are rethrown as RuntimeException.
     */
    public static File decryptFile(File file, String out, String path, String key) {
        InputStream in = null;
        OutputStream os = null;
        File outFile = null;
        try {
            outFile = new File(path + out);
            Cipher cipher = initAESCipher(key, Cipher.DECRYPT_MODE);
            in = new FileInputStream(file);
            os = new FileOutputStream(outFile);
            CipherOutputStream cos = new CipherOutputStream(os, cipher);
            byte[] buffer = new byte[1024];

            int r;
            while ((r = in.read(buffer)) >= 0) {
                cos.write(buffer, 0, r);
            }

            // Closing the cipher stream runs the final step, which emits the last block and strips
            // padding. Without it the tail of the file is missing.
            cos.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return outFile;
    }

    /**
     * Base64.DEFAULT inserts line breaks in long output and ends with a newline.
     */
    public static String encrypt(String k, String str) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String key = toMakekey(k, keyLenght, defaultV);
        byte[] raw = key.getBytes();

        byte[] encrypted = encrypt(raw, str.getBytes("utf-8"));

        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }

    private static byte[] encrypt(byte[] raw, byte[] str) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, (IvParameterSpec) null); // "AES" is ECB, which takes no IV
        return cipher.doFinal(str);
    }

    /**
     * Uses CBC with a zero IV and returns hex. decrypt uses plain "AES" and will not reverse this
     * output.
     */
    public static String encrypt2Java(String k, String str) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String key = toMakekey(k, keyLenght, defaultV);
        byte[] raw = key.getBytes();
        byte[] encrypted = encrypt2Java(raw, str.getBytes("utf-8"));
        return toHex(encrypted);
    }

    private static byte[] encrypt2Java(byte[] raw, byte[] str) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec iv = new IvParameterSpec(new byte[cipher.getBlockSize()]);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
        return cipher.doFinal(str);
    }

    /**
     * The output file is targetPath + outString with no separator added. StatisticsAESHelper
     * passes "dir/AES", which yields the "AES"-prefixed name.
     */
    public static File encryptFile(File file, String outString, String targetPath, String key) {
        InputStream is = null;
        OutputStream os = null;
        File outFile = null;
        try {
            is = new FileInputStream(file);
            outFile = new File(targetPath + outString);
            os = new FileOutputStream(outFile);
            Cipher cipher = initAESCipher(key, Cipher.ENCRYPT_MODE);
            CipherInputStream cis = new CipherInputStream(is, cipher);
            byte[] buffer = new byte[1024];

            int r;
            // When the input ends, the cipher stream returns the final padded block. The output
            // can therefore be longer than the input.
            while ((r = cis.read(buffer)) != -1) {
                os.write(buffer, 0, r);
                os.flush();
            }

            cis.close();
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return outFile;
    }

    /**
     * The decoded bytes are turned into text with the platform default charset.
     */
    public static String fromHex(String hex) {
        return new String(toByte(hex));
    }

    /**
     * Checked cipher exceptions become IllegalStateException, so a bad key length surfaces here as
     * an unchecked error.
     */
    public static Cipher initAESCipher(String sKey, int mode) {
        Cipher cipher = null;

        try {
            String key = toMakekey(sKey, keyLenght, defaultV);
            byte[] raw = key.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            cipher = Cipher.getInstance("AES");
            cipher.init(mode, skeySpec, (IvParameterSpec) null); // "AES" is ECB, which takes no IV
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (NoSuchPaddingException e) {
            throw new IllegalStateException(e);
        } catch (InvalidKeyException e) {
            throw new IllegalStateException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new IllegalStateException(e);
        }

        return cipher;
    }

    /**
     * Reads two hex digits per byte and ignores an odd trailing digit, e.g. "0A1" gives {0x0A}.
     * "FF" becomes -1 through byteValue. Non-hex characters throw NumberFormatException.
     */
    public static byte[] toByte(String hexString) {
        int len = hexString.length() / 2;
        byte[] result = new byte[len];

        for (int i = 0; i < len; ++i) {
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
        }

        return result;
    }

    public static String toHex(String txt) {
        return toHex(txt.getBytes());
    }

    public static String toHex(byte[] buf) {
        // A null array gives "" instead of throwing.
        if (buf == null) {
            return "";
        } else {
            StringBuffer result = new StringBuffer(2 * buf.length);

            for (int i = 0; i < buf.length; ++i) {
                appendHex(result, buf[i]);
            }

            return result.toString();
        }
    }

    // Pads the key with the given sequence until it reaches the requested length
    private static String toMakekey(String str, int strLength, String sequence) {
        // The whole sequence is appended each round, so a longer sequence can overshoot strLength.
        // Longer keys come back unchanged. Example: "abc" with "0" becomes "abc0000000000000".
        int strLen = str.length();
        if (strLen < strLength) {
            while (strLen < strLength) {
                StringBuffer buffer = new StringBuffer();
                buffer.append(str).append(sequence);
                str = buffer.toString();
                strLen = str.length();
            }
        }
        return str;
    }
}
