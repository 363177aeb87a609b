/*
 * Performs triple-DES (DESede) encryption and decryption in CBC mode without padding behind the
 * BlockCipher interface, caching one Cipher and one SecretKey per direction. A new cipher and key
 * are built only when checkKey finds that the caller's key differs from the stored copy; otherwise
 * the cached cipher is simply re-initialised with the new IV. The key is zero-padded to 32 bytes
 * and turned into a SecretKey through a DESede SecretKeyFactory. getInstance returns one shared
 * instance, so all its callers share these caches, and errors are printed and yield null.
 */
package ike.crypto;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import com.elviro.common.ByteUtil;

public class DesEdeCipher
        implements BlockCipher
{
    private Cipher encryptCipher = null;

    private Cipher decryptCipher = null;

    private SecretKey encryptKey = null;

    private SecretKey decryptKey = null;

    private String transform = null;

    private byte[] encKeyBytes = null;

    private byte[] decKeyBytes = null;

    /**
     * There is no key size setting here; the raw key buffer built before each rebuild is always 32
     * bytes.
     */
    private static DesEdeCipher instance = new DesEdeCipher();

    public static DesEdeCipher getInstance() {
        return instance;
    }

    @Override
    public byte[] encrypt(byte[] key, byte[] data, byte[] iv) {
        // DESede blocks are 8 bytes, so with NoPadding the data length must be a multiple of 8 or
        // the call returns null.
        return encryptWithTransform("DESede/CBC/Nopadding", key, data, iv);
    }

    @Override
    public byte[] encryptWithTransform(String transform, byte[] key,
                                       byte[] data, byte[] iv) {
        try {
            if (!checkKey(Cipher.ENCRYPT_MODE, transform, key)) {
                // Zero-pads the key to 32 bytes, of which DESedeKeySpec reads only the first 24.
                // With a 16-byte key, bytes 16 to 23 of the spec therefore come from the padding.
                // Keys longer than 32 bytes overrun the buffer and end in the catch.
                byte[] rawKey = new byte[32];
                Arrays.fill(rawKey, (byte)0);
                for (int i = 0; i < key.length; i++) {
                    rawKey[i] = key[i];
                }
                this.encryptCipher = Cipher.getInstance(transform);
                DESedeKeySpec spec = new DESedeKeySpec(rawKey);
                // The factory turns the spec into a SecretKey that Cipher.init accepts, and that
                // key is cached until checkKey sees a different key.
                SecretKeyFactory kf = SecretKeyFactory.getInstance("DESede");
                this.encryptKey = kf.generateSecret(spec);

                this.transform = transform;
                // Keeps a clone so that later changes to the caller's array cannot change what
                // checkKey compares.
                this.encKeyBytes = key.clone();
            }
            // The cached cipher is re-initialised with the caller's IV on every call, so each
            // message starts its own CBC chain.
            this.encryptCipher.init(Cipher.ENCRYPT_MODE, this.encryptKey,
                    new IvParameterSpec(iv));
            byte[] result = this.encryptCipher.doFinal(data);
            return result != null ? result : null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public byte[] decrypt(byte[] key, byte[] data, byte[] iv) {
        // Goes straight to decryptRangeWithTransform over the whole array, which gives the same
        // result as going through decryptWithTransform.
        return decryptRangeWithTransform("DESede/CBC/Nopadding", key, data, 0, data.length, iv);
    }

    @Override
    public byte[] decryptRange(byte[] key, byte[] data, int offset, int length, byte[] iv) {
        return decryptRangeWithTransform("DESede/CBC/Nopadding", key, data, offset, length, iv);
    }

    @Override
    public byte[] decryptWithTransform(String transform, byte[] key,
                                       byte[] data, byte[] iv)
    {
        return decryptRangeWithTransform(transform, key, data, 0, data.length, iv);
    }

    @Override
    public byte[] decryptRangeWithTransform(String transform, byte[] key,
                                            byte[] data, int offset, int length, byte[] iv)
    {
        try
        {
            // The decrypt side has its own cipher, key and key copy, so a differing encrypt key
            // never forces a rebuild here.
            if (!checkKey(Cipher.DECRYPT_MODE, transform, key)) {
                byte[] rawKey = new byte[32];
                Arrays.fill(rawKey, (byte)0);
                for (int i = 0; i < key.length; i++) {
                    rawKey[i] = key[i];
                }
                this.decryptCipher = Cipher.getInstance(transform);

                DESedeKeySpec spec = new DESedeKeySpec(rawKey);
                SecretKeyFactory kf = SecretKeyFactory.getInstance("DESede");
                this.decryptKey = kf.generateSecret(spec);

                this.transform = transform;
                this.decKeyBytes = key.clone();
            }
            this.decryptCipher.init(Cipher.DECRYPT_MODE, this.decryptKey,
                    new IvParameterSpec(iv));
            // Decrypts only length bytes starting at offset, and length must be a multiple of 8
            // under NoPadding.
            byte[] result = this.decryptCipher.doFinal(data, offset, length);
            return result != null ? result : null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // true when a cipher for this mode exists and was built from the given key
    @Override
    public boolean checkKey(int cipherMode, String transform, byte[] key) {
        if (cipherMode == Cipher.ENCRYPT_MODE) {
            if (this.encryptCipher == null) {
                return false;
            }
        } else if (this.decryptCipher == null) {
            return false;
        }

        // The key copy is chosen by mode: ENCRYPT_MODE checks encKeyBytes, and every other mode
        // checks decKeyBytes.
        if (ByteUtil.matches(key, cipherMode == Cipher.ENCRYPT_MODE ?
                this.encKeyBytes : this.decKeyBytes, 3)) {
            return true;
        }
        return false;
    }
}
