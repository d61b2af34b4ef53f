/*
 * Turns a secret into Base64 text made of a fresh 12-byte IV followed by the AES-GCM ciphertext
 * and its 128-bit tag, and turns such text back into the secret. Both directions take the same AES
 * key from getKey. getKey loads the key once per JVM, creates the key file under the lib folder if
 * it is absent, and caches the key in the static field. The lib folder must be set in
 * CentralConfigServerManager before the first call, because the key file path is built from it.
 */
package coldfusion.centralconfig;

import coldfusion.centralconfig.server.CentralConfigServerConstants;
import coldfusion.centralconfig.server.CentralConfigServerManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the nodes' secret keys with AES-GCM. The AES key is made on first use and kept in lib/ccs/ccs.key.
 */
public class CentralConfigSecretCodec {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static SecretKey key;

    public static String encrypt(String secret) throws GeneralSecurityException, IOException {
        byte[] iv = new byte[IV_LENGTH];
        // A new random IV is drawn on each call, because GCM must never reuse an IV under the same
        // key.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(secret.getBytes(StandardCharsets.UTF_8));
        // copyOf leaves zeroed room after the IV, which the arraycopy then fills. For a 5-byte
        // UTF-8 secret this gives 12 + 5 + 16 tag bytes = 33 bytes, or 44 Base64 characters.
        byte[] data = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
        System.arraycopy(sealed, 0, data, IV_LENGTH, sealed.length);
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * @return the secret, or null when the value cannot be decrypted.
     */
    public static String decrypt(String encrypted) {
        try {
            byte[] data = Base64.getDecoder().decode(encrypted);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first 12 decoded bytes are the IV. doFinal checks the tag over the rest, so a
            // changed value or a different key throws and ends in null.
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static synchronized SecretKey getKey() throws GeneralSecurityException, IOException {
        if (key == null) {
            Path keyFile = Paths.get(CentralConfigServerManager.getLib(), CentralConfigServerConstants.CONFIG_FOLDER, "ccs.key");
            if (!Files.exists(keyFile)) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(128);
                Files.write(keyFile, generator.generateKey().getEncoded());
            }
            // The key is read back from the file even right after creating it, so this call, later
            // calls and later restarts all use the stored bytes.
            key = new SecretKeySpec(Files.readAllBytes(keyFile), "AES");
        }
        return key;
    }
}
