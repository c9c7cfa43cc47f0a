/*
 * Encrypts and decrypts strings with DES and passes ciphertext around as hex text. The key and one
 * encrypt and one decrypt Cipher are static state, built by the static block and rebuilt by init.
 * The two-argument encrypt and decrypt call init first, so their key stays in effect for later
 * one-argument calls. Plaintext is NUL-padded to whole 8-byte blocks before encryption, and
 * decryption trims the result, which removes that fill.
 */
package com.talrivex.datakeeper.des;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesModel
{

    private static String strKey = "KEY_PLACEHOLDER";

    private static Cipher encryptCipher = null;

    private static Cipher decryptCipher = null;

    private static SecretKey desKey = null;

    private static SecureRandom sr = null;
    
    /**
     * A failure here is only printed, so the ciphers stay null until init succeeds.
     */
    static
    {
        try {
            sr = new SecureRandom();
            desKey = genKey(strKey.getBytes());
            encryptCipher = Cipher.getInstance("DES");
            encryptCipher.init(Cipher.ENCRYPT_MODE, desKey, sr);
            decryptCipher = Cipher.getInstance("DES");
            decryptCipher.init(Cipher.DECRYPT_MODE, desKey, sr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }               

    /**
     * 初始化参数key
     * 
     * @throws Exception
     */
    public static void init(String strKeyIn) throws Exception
    {
        // Exceptions are printed rather than rethrown, so the caller is not told when a key fails.
        try {
            sr = new SecureRandom();
            strKey = strKeyIn;
            desKey = genKey(strKey.getBytes());
            encryptCipher = Cipher.getInstance("DES");
            encryptCipher.init(Cipher.ENCRYPT_MODE, desKey, sr);
            decryptCipher = Cipher.getInstance("DES");
            decryptCipher.init(Cipher.DECRYPT_MODE, desKey, sr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 生成密钥
     * 
     * @param arrBTmp
     * @return
     * @throws Exception
     */
    private static SecretKey genKey(byte[] arrBTmp) throws Exception
    {
        // 取前8个字节作为密钥，不足补0
        byte[] arrB = new byte[8];
        // Keeps at most the first 8 key bytes in the platform default charset: a 5-byte key leaves
        // bytes 5 to 7 zero, and keys that share their first 8 bytes produce the same DES key.
        for (int i = 0; i < arrBTmp.length && i < arrB.length; i++)
        {
            arrB[i] = arrBTmp[i];
        }

        // 生成密钥
        DESKeySpec dks = new DESKeySpec(arrB);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey securekey = keyFactory.generateSecret(dks);
        return securekey;
    }

    /**
     * 生成IV参数
     * 
     * @param arrBTmp
     * @return
     * @throws Exception
     */
    private static IvParameterSpec genIV(byte[] arrBTmp) throws Exception
    {
        byte[] arrB = new byte[8];
        for (int i = 0; i < arrBTmp.length && i < arrB.length; i++)
        {
            arrB[i] = arrBTmp[i];
        }
        IvParameterSpec ivSpec = new IvParameterSpec(arrB);
        return ivSpec;
    }

    /**
     * 解密单元
     * 
     * @param buf
     * @return
     * @throws Exception
     */
    private static byte[] decrypt(byte[] buf) throws Exception
    {
        return decryptCipher.doFinal(buf);
    }

    /**
     * 解密字串
     * 
     * @param strIn
     * @return
     * @throws Exception
     */
    public static String decrypt(String strIn) throws Exception
    {
        // encrypt("") is one ciphertext block. Under the JDK's default DES transformation (ECB
        // with PKCS5 padding) it decrypts to a complete padding block, so the input need not end
        // with its own. Any earlier padding or NUL fill left in the plaintext is made of bytes
        // below a space, and trim() removes them.
        String tmpS = strIn + encrypt(""); // 末尾追加空串的密文块
        String rst = new String(decrypt(hexStr2ByteArr(tmpS)));
        return rst.trim();
    }

    /**
     * 可而进行参数传递的deccrypt<br>
     * 方便不同密钥的解密
     * 
     * @param strIn
     * @param key
     * @return
     * @throws Exception
     */
    public static String decrypt(String strIn, String key) throws Exception
    {
        // Null or empty input returns an empty string without changing the key.
        if (strIn == null || "".equals(strIn))
        {
            return "";
        }
        else
        {
            // The new key replaces the shared one for all later calls, not just this one.
            init(key);
            return decrypt(strIn);
        }
    }

    /**
     * 加密单元
     * 
     * @param buf
     * @return
     * @throws Exception
     */
    private static byte[] encrypt(byte[] buf) throws Exception
    {
        return encryptCipher.doFinal(buf);
    }

    /**
     * 加密字串
     * 
     * @param strIn
     * @return
     * @throws Exception
     */
    public static String encrypt(String strIn) throws Exception
    {
        String tmpS = strIn;
        // A 7-character string gets one NUL and an 8-character one none. The cipher then adds an
        // 8-byte padding block, so 8 bytes of input become 16 bytes of ciphertext, or 32 hex
        // characters.
        while (tmpS.length() % 8 != 0)// 不是8的倍数就加一个字符
        {
            tmpS += (char) 0;
        }
        byte[] buf = new byte[tmpS.length()];

        for (int i = 0; i < tmpS.length(); i++)
        {
            buf[i] = (byte) tmpS.charAt(i);
        }
        return byteArr2HexStr(encrypt(buf));
    }

    /**
     * 可进行参数传递的encrypt<br>
     * 方便不同密钥的加密
     * 
     * @param strIn
     * @param key
     * @return
     * @throws Exception
     */
    public static String encrypt(String strIn, String key) throws Exception
    {
        if (strIn == null || "".equals(strIn))
        {
            return "";
        }
        else
        {
            init(key);
            return encrypt(strIn);
        }
    }

    /**
     * BYTE数组 --> 16进制字串
     */
    public static String byteArr2HexStr(byte[] arrB) throws Exception
    {
        // Output is lowercase, two digits per byte: -1 becomes 255 and then "ff", and 10 becomes
        // "0a".
        int iLen = arrB.length;
        // 每个byte用两个字符才能表示，所以字符串的长度是数组长度的两倍
        StringBuffer sb = new StringBuffer(iLen * 2);
        for (int i = 0; i < iLen; i++)
        {
            int intTmp = arrB[i];
            // 把负数转换为正数
            while (intTmp < 0)
            {
                intTmp = intTmp + 256;
            }
            // 小于0F的数需要在前面补0
            if (intTmp < 16)
            {
                sb.append("0");
            }
            sb.append(Integer.toString(intTmp, 16));
        }
        return sb.toString();
    }

    /**
     * 16进制字串 --> BYTE数组
     */
    public static byte[] hexStr2ByteArr(String strIn) throws Exception
    {
        // Expects an even length. Each pair of hex digits, in either case, becomes one byte, so
        // "0aff" gives {10, -1}.
        byte[] arrB = new byte[strIn.length()];
        for (int i = 0; i < strIn.length(); i++)
        {
            arrB[i] = (byte) strIn.charAt(i);
        }
        int iLen = arrB.length;
        // 两个字符表示一个字节，所以字节数组长度是字符串长度除以2
        byte[] arrOut = new byte[iLen / 2];
        for (int i = 0; i < iLen; i = i + 2)
        {
            String strTmp = new String(arrB, i, 2);
            arrOut[i / 2] = (byte) Integer.parseInt(strTmp, 16);
        }
        return arrOut;
    }

    /**
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception
    {
        // Prints the ciphertext of a sample string and the decryptions of fixed hex strings, all
        // under the same key.
        System.out.println(encrypt("develop", "KEY_PLACEHOLDER"));
        System.out.println(decrypt("57E75079EB5435F969119DFDA724070C",
                "KEY_PLACEHOLDER"));
        System.out.println(decrypt("57E75079EB5435F995A339B19987CF61",
                "KEY_PLACEHOLDER"));
        System.out.println(decrypt("B11A9C626DD7A670",
                "KEY_PLACEHOLDER"));
    }

}
