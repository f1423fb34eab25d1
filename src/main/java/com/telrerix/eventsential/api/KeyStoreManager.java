package com.telrerix.eventsential.api;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.telrerix.eventsential.ApplicationManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

/**
 * <p>Utility class to manage use of the Android Keystore System.</p>
 *
 * <p>The KeyStoreManager is able to use a generated key pair stored securely on
 * the device to encrypt and decrypt strings.</p>
 */
public class KeyStoreManager {

	/** Debugging tag. */
	private static final String TAG = "KeyStoreMgr";
	
	/** The alias (identifier string) used to store the generated credentials. */
    private static final String ALIAS = "EventsentialKeyAlias";
    
    /** The scheme used to connect to the Android Keystore System. */
    private static final String PROVIDER = "AndroidKeyStore";
    
    /** The cryptography used to encrypt and decrypt. */
    private static final String CIPHER_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	/** Singleton pattern instance. */
	private static final KeyStoreManager instance = new KeyStoreManager();
	
	/** The cached key store entry, if any. */
    private KeyStore.PrivateKeyEntry _privateKey = null;

	/** Restrict construction. */
	private KeyStoreManager() {}
	
	/**
	 * @return the singleton instance.
	 */
	public static KeyStoreManager getInstance() {
		// The instance is created eagerly, so every caller shares the same key alias and cipher
		// settings.
		return instance;
	}

	/**
	 * Encrypt a plaintext string using previously generated credentials.
	 * @param context the calling application's context.
	 * @param plaintext the string to encrypt.
	 * @return a base-64 encoded string of the encrypted plaintext.
	 */
	public String encryptString(Context context, String plaintext) {
		try {
			// Null or empty input returns null rather than an empty ciphertext, so callers cannot
			// tell it apart from a failure.
			if (TextUtils.isEmpty(plaintext)) return null;
			
			// The first call may generate a new key pair, which can be slow, so avoid calling this
			// on the main thread.
			KeyStore.PrivateKeyEntry keyStoreEntry = getCredentials(context);
			if (keyStoreEntry == null) {
				Log.e(TAG, "Unable to retrieve private key");
				return null;
			}
			
			Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
		    // Encryption uses the public key from the stored certificate, and only the matching
		    // private key under ALIAS can decrypt the result. If the key pair is regenerated,
		    // older ciphertexts become unreadable.
		    cipher.init(Cipher.ENCRYPT_MODE, keyStoreEntry.getCertificate().getPublicKey());
		    
		    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		    CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
		    cipherOutputStream.write(plaintext.getBytes("UTF-8"));
		    cipherOutputStream.flush();
		    // The cipher is finished only on close, and the final block is written then. The
		    // output buffer must not be read before this.
		    cipherOutputStream.close();
		    
		    // DEFAULT flags insert line breaks. decryptString decodes with the same flags, so both
		    // sides must change together.
		    return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
		} catch (Exception e) {
			Log.e(TAG, "Failed to encrypt string: " + e.getMessage());
			if (! ApplicationManager.getInstance().isProduction())
				e.printStackTrace();
			// Any failure, including a plaintext too long for one RSA block, ends here and returns
			// null.
			return null;
		}
	}

	/**
	 * Decrypt an encrypted string using previously generated credentials.
	 * @param context the calling application's context.
	 * @param base64encoded a base-64 encoded string of the encrypted plaintext.
	 * @return the plaintext string.
	 */
	public String decryptString(Context context, String base64encoded) {
		try {
			// Empty input returns null, the same as a decryption failure.
			if (TextUtils.isEmpty(base64encoded)) return null;
			
			KeyStore.PrivateKeyEntry keyStoreEntry = getCredentials(context);
			if (keyStoreEntry == null) {
				Log.e(TAG, "Unable to retrieve private key");
				return null;
			}
			
	        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
	        // Decryption needs the private key, which never leaves the keystore.
	        cipher.init(Cipher.DECRYPT_MODE, keyStoreEntry.getPrivateKey());

	        ByteArrayInputStream inputStream = new ByteArrayInputStream(Base64.decode(base64encoded, Base64.DEFAULT));
	        CipherInputStream cipherInputStream = new CipherInputStream(inputStream, cipher);
	        ArrayList<Byte> values = new ArrayList<>();
	        int i;
	        
	        // Bytes are read one at a time until the stream reaches its end. Bad padding or the
	        // wrong key surfaces here or on close, and goes to the catch.
	        while ((i = cipherInputStream.read()) != -1)
	            values.add((byte)i);
	        
	        cipherInputStream.close();

	        // The boxed list is copied into a byte array so that it can be decoded as UTF-8, the
	        // same charset used when encrypting.
	        byte[] bytes = new byte[values.size()];
	        for (i = 0; i < bytes.length; i++)
	        	bytes[i] = values.get(i);

	        String plaintext = (new String(bytes, 0, bytes.length, "UTF-8"));
	        
	        return plaintext;
	    } catch (Exception e) {
	    	Log.e(TAG, "Failed to decrypt string: " + e.getMessage());
			if (! ApplicationManager.getInstance().isProduction()) {
				Log.e(TAG, "Ciphertext: [" + base64encoded + "]");
				e.printStackTrace();
			}
	        return null;
	    }
	}

	/**
	 * Gets previously-generated credentials from the Android KeyStore. If not
	 * retrievable, this attempts to generate and store a new pair of credentials.
	 * @param context the calling application's context.
	 * @return the private key entry, or null if unavailable.
	 */
	private KeyStore.PrivateKeyEntry getCredentials(Context context) {
		try {
			if (_privateKey != null)
				return _privateKey;
			
	        KeyStore keyStore = KeyStore.getInstance(PROVIDER);
			// The AndroidKeyStore instance must be loaded, with null parameters, before any entry
			// lookup, or getEntry throws.
			keyStore.load(null);
	        KeyStore.Entry rawEntry = keyStore.getEntry(ALIAS, null);

	        // An entry under ALIAS that is not a private key entry is treated as missing, and a
	        // new pair is generated over it.
	        if ((rawEntry != null) && rawEntry instanceof KeyStore.PrivateKeyEntry)
	            return (KeyStore.PrivateKeyEntry)rawEntry;
			
	        Log.d(TAG, "Key pair not found; attempting to generate a new key pair.");
	        
		    // generateKeyPair logs and swallows its own errors, so the store is read again to see
		    // whether a key now exists.
		    generateKeyPair(context);
	        
	        rawEntry = keyStore.getEntry(ALIAS, null);
	        
	        if ((rawEntry != null) && rawEntry instanceof KeyStore.PrivateKeyEntry)
	            return (KeyStore.PrivateKeyEntry)rawEntry;
	    } catch (Exception e) {
	    	Log.e(TAG, "Failed to set credentials: " + e.getMessage());
	        e.printStackTrace();
	    }

	    // Null means no usable key, and both public methods turn this into a null result.
	    return null;
    }
	
	/**
	 * Generates a new key pair and stores it in the Android KeyStore.
	 * @param context the calling application's context.
	 */
    private void generateKeyPair(Context context) {
		try {
			KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
			        .setAlias(ALIAS)
			        .setSubject(new X500Principal("CN=user, O=Results Direct, C=US"))
			        .setSerialNumber(BigInteger.ONE)
			        .setStartDate(new Date(2017, 1, 1))
			        .setEndDate(new Date(2099, 12, 31))
			        .build();
	        // A generator backed by AndroidKeyStore stores the new pair under the spec's alias
	        // itself, so the returned KeyPair is not kept.
	        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", PROVIDER);
			keyPairGenerator.initialize(spec);
			keyPairGenerator.generateKeyPair();
		} catch (Exception e) {
	    	Log.e(TAG, "Failed to generate key pair: " + e.getMessage());
	        e.printStackTrace();
		}
	}

}
