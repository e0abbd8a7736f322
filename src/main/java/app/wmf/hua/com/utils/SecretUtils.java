/*
 * Provides MD5 hashing, DES encryption and decryption of strings carried as Base64 text, and
 * random UUID strings. encrypt turns a string into bytes, passes them with DES_KEY to desCrypto,
 * and Base64-encodes the result. decrypt reverses this through Base64.decode and desDecrypt. The
 * DES methods catch their own errors and return null, so the string methods see a failure as a
 * null byte array rather than as an exception.
 */
package app.wmf.hua.com.utils;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class SecretUtils {

    /**
     * Shared by encrypt and decrypt; DESKeySpec uses only its first eight bytes, so both sides
     * need the same value for a round trip.
     */
    private static final String DES_KEY = "";

    public final static String WEK_KEY = "";


    /*
     * MD5的算法在RFC1321 中定义 在RFC 1321中，给出了Test suite用来检验你的实现是否正确：
     * MD5 ("") = d41d8cd98f00b204e9800998ecf8427e MD5 ("a") =
     * 0cc175b9c0f1b6a831c399e269772661 MD5 ("abc") =
     * 900150983cd24fb0d6963f7d28e17f72 MD5 ("message digest") =
     * f96b697d7cb7938d525a2f31aaf161d0 MD5
     * ("abcdefghijklmnopqrstuvwxyz") = c3fcd3d76192e4007dfb496cca67e13b
     */
    public static String md5(String plainText) {
        // Starts as the input, so if MD5 is unavailable the method returns the plain text
        // unchanged.
        String res = plainText;
        // 生产MD5密码
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(plainText.getBytes());
            byte[] byteArray = messageDigest.digest();
            StringBuffer md5StrBuff = new StringBuffer();
            for (byte aByteArray : byteArray) {
                // Pads a one-digit hex value with a leading zero so that each byte gives exactly
                // two characters. For example, 0x0A becomes "0a", and the 16-byte digest becomes
                // 32 characters.
                if (Integer.toHexString(0xFF & aByteArray).length() == 1) {
                    md5StrBuff.append(0).append(Integer.toHexString(0xFF & aByteArray));
                } else {
                    md5StrBuff.append(Integer.toHexString(0xFF & aByteArray));
                }
            }
            res = md5StrBuff.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return res;
    }


    public static String encrypt(String data) {
        String encryptStr = "";
        try {
            // NO_WRAP keeps the output on one line and matches the flag that decrypt uses when
            // decoding.
            encryptStr = Base64.encodeToString(desCrypto(data.getBytes(""), DES_KEY.getBytes()), Base64.NO_WRAP);
            LogUtils.LogI("" + encryptStr);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Callers get null when the text cannot be encoded, so they must handle a null result.
            return null;
        }
        return encryptStr;
    }

    public static String decrypt(String cryptData) {
        if (cryptData == null) {
            return null;
        }
        String str = "";
        try {
            byte[] bt = desDecrypt(Base64.decode(cryptData, Base64.NO_WRAP), DES_KEY.getBytes());
            // desDecrypt yields null on any cipher error, such as a wrong key or bad padding; in
            // that case the initial str is returned instead of null.
            if (bt == null) {
                return str;
            }
            str = new String(bt, "");
        } catch (IOException e) {
            e.printStackTrace();
            // UnsupportedEncodingException from the String constructor is an IOException, so it
            // lands here and makes decrypt return null.
            return null;
        }
        return str;
    }

    /**
     * DES 加密
     */
    public static byte[] desCrypto(byte[] data, byte[] key) {
        byte[] res = null;
        try {
            // Cipher.getInstance("DES") uses the provider's default mode and padding, so
            // desDecrypt must request the same transformation to reverse the result.
            SecureRandom sr = new SecureRandom();
            // 从原始密匙数据创建DESKeySpec对象
            DESKeySpec ds = new DESKeySpec(key);
            // 创建一个密匙工厂，然后用它把DESKeySpec转换成 一个SecretKey对象
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey skey = keyFactory.generateSecret(ds);
            // Cipher对象实际完成加密操作
            Cipher cipher = Cipher.getInstance("DES");
            // 用密匙初始化Cipher对象
            cipher.init(Cipher.ENCRYPT_MODE, skey, sr);
            // 正式执行加密操作
            res = cipher.doFinal(data);
        } catch (Throwable e) {
            // Throwable is caught, so even errors leave res null and the caller receives null.
            e.printStackTrace();
        }
        return res;
    }

    /**
     * DES 解密
     */
    public static byte[] desDecrypt(byte[] data, byte[] key) {
        byte[] res = null;
        try {
            // DES算法要求有一个可信任的随机数源
            SecureRandom sr = new SecureRandom();
            // 从原始密匙数据创建DESKeySpec对象
            DESKeySpec ds = new DESKeySpec(key);
            // 创建一个密匙工厂，然后用它把DESKeySpec转换成 一个SecretKey对象
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey skey = keyFactory.generateSecret(ds);
            // Cipher对象实际完成解密操作
            Cipher cipher = Cipher.getInstance("DES");
            // 用密匙初始化Cipher对象
            cipher.init(Cipher.DECRYPT_MODE, skey, sr);
            // 恢复数据
            res = cipher.doFinal(data);
        } catch (Exception e) {
            // Only Exception is caught here, unlike desCrypto; on failure res stays null.
            e.printStackTrace();
        }
        return res;
    }


    /**
     * 生成 UUID
     */
    public static String getUUID() {
        // randomUUID gives a new random version 4 UUID on each call.
        return UUID.randomUUID().toString().replaceAll("", "");
    }


    /**
     * Prints the result of encrypt to standard output as a quick standalone check.
     */
    public static void main(String[] args) {
        System.out.println(encrypt(""));
    }
}
