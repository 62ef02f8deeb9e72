/*
 * Static helpers for SHA-256 (raw or Base64), GOST R 34.11-2012 256-bit digest and HMAC looked up
 * by provider name, and 0x0B block padding with its inverse. The hash and HMAC helpers log
 * failures and return null instead of throwing, so callers must check for null.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

abstract class CryptoHelper3 {
	static String sha256Base64(final byte[] in) {
		String ret = null;
		try {
			// Base64.DEFAULT appends a line break to the output; any exception during hashing or
			// encoding yields null.
			ret = Base64.encodeToString(sha256(in), Base64.DEFAULT);
		} catch (Exception e) {
			DssLog.error("CryptoHelper", "Caught exception calculating hash", e);
		}
		return ret;
	}

	static byte[] sha256(final byte[] in) {
		byte[] ret = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(in);
			ret = md.digest();
		} catch (Exception e) {
			DssLog.error("CryptoHelper", "Caught exception calculating hash", e);
		}
		return ret;
	}

	static byte[] sha256Text(final String in) {
		byte[] ret = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.reset();
			// getBytes uses the platform default charset; only NoSuchAlgorithmException is caught,
			// so a null string throws out of this method.
			byte[] temp = in.getBytes();
			ret = md.digest(temp);
		} catch (NoSuchAlgorithmException e) {
			DssLog.error("CryptoHelper", "Cannot calculate SHA-256 checksum for password", e);
		}
		return ret;
	}
	
	static byte[] gostDigest(final byte[] data) {
		try {
			final MessageDigest digestEngine = MessageDigest.getInstance("GOST3411_2012_256");
			digestEngine.reset();
			return digestEngine.digest(data);
		} catch (NoSuchAlgorithmException e) {
			DssLog.error("CryptoHelper", "Cannot calculate digest with GOST 43.11 algorithm", e);
			return null;
		}
	}

	static byte[] gostHmac(final byte[] key, final byte[] data) {
		try {
			final Mac mac = Mac.getInstance("HMAC_GOSTR3411_2012_256");
			final SecretKeySpec gost3411Key = new SecretKeySpec(key, "GOST28147");
			mac.init(gost3411Key);
			return mac.doFinal(data);
		} catch (Exception e) {
			DssLog.error("CryptoHelper", "Failed to generate HMAC", e);
			return null;
		}
	}

	// Pads the input up to a multiple of the block size with 0x0B bytes
	static byte[] padToBlock(final byte[] input, final int cmsBlockSize) {
		// Example: 10 bytes with block size 8 grow to 16, and bytes 10 to 15 become 0x0B. An exact
		// multiple, including an empty input, stays the same length; a block size of zero throws
		// ArithmeticException.
		int pad = input.length;
		while (pad % cmsBlockSize != 0) {
			pad++;
		}
		final byte[] ret = new byte[pad];
		Arrays.fill(ret, (byte) 0x0B);
		System.arraycopy(input, 0, ret, 0, input.length);
		return ret;
	}

	// Strips trailing 0x0B bytes, keeping at least minSize bytes
	static byte[] stripPadding(final byte[] input, final int minSize) {
		int newLen = input.length;
		// Example: 16 bytes ending in six 0x0B with minSize 10 give 10 bytes. Real trailing 0x0B
		// data bytes are stripped too unless minSize protects them.
		while (newLen > Math.max(0, minSize) && input[newLen - 1] == (byte) 0x0B) {
			newLen--;
		}
		final byte[] ret = new byte[newLen];
		System.arraycopy(input, 0, ret, 0, ret.length);
		return ret;
	}
}
