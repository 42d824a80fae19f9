package com.qualeria.cryptography;

import java.security.GeneralSecurityException;

/**
 * STAND-IN. The API keys in config-<env>.properties are kept encrypted and are not decoded in this
 * build: decryptAES decodes nothing and always fails, so the licence paths that need a key stop
 * there.
 */
public class Symmetric {

	public static String decryptAES(String encrypted, char[] key) throws GeneralSecurityException {
		throw new GeneralSecurityException("no key decryption in this build (Symmetric stand-in)");
	}
}
