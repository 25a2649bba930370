package bioinfo.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of the session exchange. Every value is passed as Base64 text, so that it travels in
 * SOAP messages and in the .session file unchanged.
 */
public class CryptographyUtils {

	private static final String RSA = "RSA/ECB/PKCS1Padding";
	private static final String AES = "AES/GCM/NoPadding";
	private static final int IV_SIZE = 12;
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Generate a 2048-bit RSA key pair.
	 */
	public static KeyPair generateRSAKey() throws GeneralSecurityException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/**
	 * Return the X.509 encoding of the key in Base64.
	 */
	public static String getKeyAsString(PublicKey key) {
		return Base64.getEncoder().encodeToString(key.getEncoded());
	}

	/**
	 * Decrypt a Base64 text that was encrypted with the public half of the key.
	 */
	public static String decryptRSA(String text, PrivateKey key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(RSA);
		cipher.init(Cipher.DECRYPT_MODE, key);
		return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
	}

	/**
	 * Encrypt a text with a Base64 AES key; the result is the IV followed by the cipher text, in
	 * Base64.
	 */
	public static String encryptAES(String text, String secretKey) throws GeneralSecurityException {
		byte[] iv = new byte[IV_SIZE];
		RANDOM.nextBytes(iv);
		Cipher cipher = getAESCipher(Cipher.ENCRYPT_MODE, secretKey, iv);
		byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_SIZE + encrypted.length).put(iv).put(encrypted).array());
	}

	/**
	 * Decrypt a text made by encryptAES with the same key.
	 */
	public static String decryptAES(String text, String secretKey) throws GeneralSecurityException {
		byte[] data = Base64.getDecoder().decode(text);
		Cipher cipher = getAESCipher(Cipher.DECRYPT_MODE, secretKey, data);
		return new String(cipher.doFinal(data, IV_SIZE, data.length - IV_SIZE), StandardCharsets.UTF_8);
	}

	private static Cipher getAESCipher(int mode, String secretKey, byte[] iv) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(AES);
		SecretKeySpec key = new SecretKeySpec(Base64.getDecoder().decode(secretKey), "AES");
		cipher.init(mode, key, new GCMParameterSpec(128, iv, 0, IV_SIZE));
		return cipher;
	}

}
