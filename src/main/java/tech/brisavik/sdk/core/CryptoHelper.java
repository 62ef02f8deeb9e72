package tech.brisavik.sdk.core;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoHelper {

  /**
   * errorCode is 0 on success, 7 when fallback generation throws, and 15 when the fallback pair
   * fails its self-check. On success, either keyAlias or privateKey is set, never both.
   */
  public static class KeyPairGenerationResult {
    public int errorCode;
    public String keyAlias;
    public byte[] privateKey;
    public byte[] publicKey;
  }

  /**
   * Derives a 32-byte KEK from the password hash and salt with PBKDF2 (2000 iterations)
   *
   * @return Derived key or null if password hash or salt is null or empty
   */
  public static byte[] PBKDF2SHA256(final byte[] passwordHash, final byte[] salt) {
    PcLogger.info("CryptoHelper", "   --- PBKDF2SHA256");
    if (passwordHash == null || passwordHash.length == 0 || salt == null || salt.length == 0) {
      PcLogger.error("CryptoHelper",
            "Password or salt is either null or empty, PBKDF2 will not be applied");
      return null;
    }
    byte[] out;
    if (PcLogger.dumpEnabled) {
      PcLogger
            .debug("CryptoHelper", "Generating KEK from " + ByteConverter.byteToHex(passwordHash));
    }

    // The iteration count and output length are part of the derived key. Changing either gives a
    // different KEK for the same inputs, so data encrypted under the old KEK no longer decrypts.
    out = Pbkdf2Implementation.deriveKey(passwordHash, salt, 2000, 32);

    if (PcLogger.dumpEnabled) {
      PcLogger.debug("CryptoHelper",
            "PBKDF2SHA256 generated KEK = " + ByteConverter.byteToHex(out));
    }
    return out;
  }

  /**
   * Adds the marker padding to match block size
   *
   * @param input     Input data to be padded
   * @param blocksize Block size in bytes
   * @return Padded data
   */
  static byte[] addMarkerPadding(final byte[] input, final int blocksize) {
    // Pads with 0x0B up to the next multiple of blocksize, and aligned input gets nothing added.
    // For example, 20 bytes at blocksize 32 get 12 bytes of 0x0B. The pad length is not stored
    // anywhere; removeMarkerPadding finds it by stripping trailing 0x0B bytes.
    int padding;
    if (input.length % blocksize == 0) {
      padding = 0;
    } else {
      padding = blocksize - input.length % blocksize;
    }
    final byte[] paddedInput = new byte[input.length + padding];
    // The array is filled first and the input copied over its front, so 0x0B remains only in the
    // tail.
    Arrays.fill(paddedInput, (byte) 0x0B);
    System.arraycopy(input, 0, paddedInput, 0, input.length);
    return paddedInput;
  }

  /**
   * Adds the PKCS#7 padding to match block size
   *
   * @param src       Input data to be padded
   * @param blocksize Block size in bytes
   * @return Padded data
   */
  static byte[] addPkcs7Padding(final byte[] src, final int blocksize) {
/*
    Specifically, the input (INPUT) is padded to an integral multiple of the block size (b) by
    appending 1 to b - 1 bytes with the value b - (LEN (INPUT) mod b). The actual number of
    bytes appended depends on the length of the input and may cross block boundaries depending on
    the length of the input. If the input is already an integral multiple of b bytes in length, a
    final block with the value b for all b bytes is appended.
*/
    int padding = 0;
    // Aligned input always gets a full extra block, so 16 bytes at blocksize 16 become 32 bytes
    // ending in sixteen 0x10. 20 bytes at blocksize 16 get twelve 0x0C.
    if (src.length % blocksize == 0) {
      padding = blocksize;
    } else {
      padding = blocksize - src.length % blocksize;
    }

    final byte[] paddedInput = new byte[src.length + padding];
    Arrays.fill(paddedInput, (byte) padding);
    System.arraycopy(src, 0, paddedInput, 0, src.length);
    return paddedInput;
  }

  /**
   * Calculate code using HMAC SHA-256 and DP module
   *
   * @param key Key for HMAC
   * @param dp  Data provider
   * @return Result data
   */
  public static byte[] calculateConfirmationCode(final byte[] key, final PCDataProvider dp) {
    PcLogger.info("CryptoHelper", "Calculating confirmation code");
    byte[] data = null;

    // A null key returns null here. Any failure while computing the HMAC also ends in null, either
    // from computeHmac itself or from the catch below.
    if (key == null) {
      PcLogger.error("CryptoHelper",
            "Key value for calculating HMAC is null, Confirmation code will be null");
      return null;
    }
    if (PcLogger.dumpEnabled) {
      PcLogger.debug("CryptoHelper", "Key value = " + ByteConverter.byteToHex(key));
    }

    try {
      data = computeHmac(key, dp);
      if (PcLogger.dumpEnabled) {
        PcLogger.debug("CryptoHelper", "HMACMessage: " + ByteConverter.byteToHex(data, true));
      }
    } catch (final Exception ex) {
      PcLogger.error("CryptoHelper", "Got exception while calculating confirmation code", ex);
    }
    return data;
  }

  /**
   * Decrypts data with the KEK (Key Encrypting Key)
   *
   * @param kek      KEK
   * @param data     Data to be decrypted
   * @param hmacFlag HMAC flag
   * @return Decrypted data
   */
  public static byte[] decryptData(final byte[] kek, final byte[] data,
                                   final boolean hmacFlag) {

    PcLogger.info("CryptoHelper", "Decrypting data with password");

    // Ciphertext must be at least 32 bytes, plus 32 trailing HMAC bytes when hmacFlag is set. With
    // NoPadding, ciphertext that is not a multiple of 16 makes doFinal throw, and the catch
    // returns null.
    if (data == null || data.length < (hmacFlag ? 64 : 32)) {
      return null;
    }

    PcLogger.info("CryptoHelper", "Data to be decrypted: " + ByteConverter.byteToHex(data));

    Cipher cipher = null;
    byte[] result = null;
    byte[] check_hmac = null;
    byte[] encrypted_data = null;
    byte[] hmac = null;
    SecretKeySpec secret = null;
    try {
      // With hmacFlag, the layout is ciphertext followed by a 32-byte HMAC-SHA256 tag. This
      // matches what encryptData produces.
      if (hmacFlag) {
        encrypted_data = new byte[data.length - 32];
        System.arraycopy(data, 0, encrypted_data, 0, data.length - 32);
      } else {
        encrypted_data = new byte[data.length];
        System.arraycopy(data, 0, encrypted_data, 0, data.length);
      }

      secret = new SecretKeySpec(kek, "AES");
      cipher = Cipher.getInstance("AES/ECB/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, secret);
      final byte[] destData = cipher.doFinal(encrypted_data);

      if (destData == null) {
        PcLogger.error("CryptoHelper", "Decrypted data is null");
        return null;
      }

      if (PcLogger.dumpEnabled) {
        PcLogger.debug("CryptoHelper", "Decrypted data: " + ByteConverter.byteToHex(destData));
      }
      // Without an HMAC the marker padding is left in place, so the caller receives the padded
      // plaintext.
      if (!hmacFlag) {
        return destData;
      }

      check_hmac = new byte[32];
      System.arraycopy(data, encrypted_data.length, check_hmac, 0, 32);
      PcLogger.info("CryptoHelper", "check_hmac = " + ByteConverter.byteToHex(check_hmac));
      PcLogger.info("CryptoHelper", "encrypted_data: " + ByteConverter.byteToHex(encrypted_data));
      // The tag covers the decrypted plaintext still carrying its padding, under the same kek,
      // just as encryptData computes it. For that reason the padding is removed only after the
      // comparison.
      hmac = computeHmac(kek, new PCPlainDataProvider(destData));
      if (hmac == null) {
        PcLogger.error("CryptoHelper", "HMAC is null");
        return null;
      }
      if (PcLogger.dumpEnabled) {
        PcLogger.debug("CryptoHelper", "hmac = " + ByteConverter.byteToHex(hmac));
      }
      // MessageDigest.isEqual does not stop at the first differing byte.
      if (!MessageDigest.isEqual(check_hmac, hmac)) {
        PcLogger.error("CryptoHelper", "HMACs do not match");
        return null;
      }
      // The result is rounded up to an even length, so it may keep one 0x0B byte.
      result = removeMarkerPadding(destData);
    } catch (final Exception ex) {
      PcLogger.error("CryptoHelper", "Got exception", ex);
      result = null;
    }
    return result;
  }

  /**
   * Encrypts data with the KEK (Key Encrypting Key)
   *
   * @param kek      KEK
   * @param data     Data to be encrypted
   * @param hmacFlag HMAC flag
   * @return Encrypted data
   */
  public static byte[] encryptData(final byte[] kek, final byte[] data,
                                   final boolean hmacFlag) {

    PcLogger.info("CryptoHelper", "Encrypting data with password");

    // Null or empty data returns null. A null kek, or one that is not 16, 24 or 32 bytes long,
    // makes SecretKeySpec or init throw, and the catch returns null.
    if (data == null || data.length == 0) {
      return null;
    }

    PcLogger.info("CryptoHelper", "KEK generated");

    Cipher cipher = null;
    byte[] encryptedData = null;

    // Encrypt original data
    byte[] originalData = null;
    byte[] originalHash = null;

    // Padding to a multiple of 32 is also a multiple of the 16-byte AES block, which a NoPadding
    // cipher requires. For example, 20 bytes of data become 32.
    originalData = addMarkerPadding(data, 32);

    try {
      final SecretKeySpec secret = new SecretKeySpec(kek, "AES");
      cipher = Cipher.getInstance("AES/ECB/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, secret);

      PcLogger.info("CryptoHelper", "Ciphering...");
      encryptedData = cipher.doFinal(originalData);

      PcLogger.info("CryptoHelper", "Ciphering done");

      if (encryptedData == null) {
        PcLogger.error("CryptoHelper", "Encrypted data is null");
        return null;
      }

      PcLogger.info("CryptoHelper", "Encrypted key = " + ByteConverter.byteToHex(encryptedData));

      if (!hmacFlag) {
        return encryptedData;
      }

      // The HMAC is taken over the padded plaintext, not the ciphertext, and appended after the
      // ciphertext. A 20-byte input therefore yields 32 + 32 = 64 bytes.
      originalHash = computeHmac(kek, new PCPlainDataProvider(originalData));
      if (originalHash == null) {
        return null;
      }
      PcLogger.info("CryptoHelper", "Generated HMAC = " + ByteConverter.byteToHex(originalHash));
      final byte[] check = new byte[encryptedData.length + originalHash.length];
      System.arraycopy(encryptedData, 0, check, 0, encryptedData.length);
      System.arraycopy(originalHash, 0, check, encryptedData.length, originalHash.length);
      return check;

    } catch (final Exception ex) {
      PcLogger.error("CryptoHelper", "Got exception", ex);
      return null;
    }
  }

  /**
   * Creates key pair and returns it in result object.
   * returned object is KeyPairGenerationResult whose fields include errorCode.
   * This function handles all exceptions.
   * So if errorCode is 0, the public key and either the key alias or the private key are filled
   * Otherwise they are set to null
   *
   * @return KeyPairGenerationResult instance which contains all information required to get
   * generated data
   */
  public static KeyPairGenerationResult generateKeyPair() {
    // The pair is generated in AndroidKeyStore first. Any failure there, including a failed
    // self-check, falls through to software EC generation below.
    final KeyPairGenerationResult result = new KeyPairGenerationResult();
    PcLogger.info("CryptoHelper",
          "Running on Android 6+, trying to use KeyStore for key pair generation");
    // A random UUID plus the current time gives each generated pair its own alias.
    final String alias = UUID.randomUUID().toString() + "_" + System.currentTimeMillis();
    PcLogger.info("CryptoHelper", "Alias will be used to store a key: " + alias);
    try {
      PcLogger.info("CryptoHelper", "get KeyPairGenerator instance");
      final KeyPairGenerator kpg = KeyPairGenerator
            .getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
      PcLogger.info("CryptoHelper", "initialize");
      kpg.initialize(
            new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                  .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                  .setAlgorithmParameterSpec(new ECGenParameterSpec("prime256v1")).build());
      PcLogger.info("CryptoHelper", "generate");
      final KeyPair kp = kpg.generateKeyPair();
      PcLogger.info("CryptoHelper", "extracting values");
      final PublicKey publicKey = kp.getPublic();
      final PrivateKey privateKey = kp.getPrivate();
      PcLogger.info("CryptoHelper", "public key is " + ByteConverter.byteToHex(publicKey.getEncoded()));
      if (PcLogger.dumpEnabled) {
        PcLogger.debug("CryptoHelper",
              "private key is " + ByteConverter.byteToHex(privateKey.getEncoded()));
      }
      // To be on a safe side, check that the key pair actually produces valid signatures
      if (!checkSignature(privateKey, publicKey)) {
        PcLogger.error("CryptoHelper",
              "Generated key pair produces invalid signature, throwing exception");
        // The failing entry is deleted before throwing, so no unusable key remains under this
        // alias.
        boolean result_ks = removeKeyFromKeyStore(alias);
        PcLogger.info("CryptoHelper", "Invalid key pair was removed: " + result_ks);
        // This exception is caught just below, which moves on to the software fallback.
        throw new Exception(
              "Generated key pair is invalid, trying to use default programmatic provider instead");
      }
      // Everything seems fine, return it
      PcLogger.info("CryptoHelper", "The key is generated in KeyStore");
      result.errorCode = 0;
      result.publicKey = publicKey.getEncoded();
      // A KeyStore private key stays inside the keystore. Callers sign with keyAlias instead of
      // key bytes.
      result.privateKey = null;
      result.keyAlias = alias;
      return result;
    } catch (final Exception ex) {
      PcLogger.error("CryptoHelper",
            "Failed to generate KeyPair in Android Key store, programmatic implementation will be used",
            ex);
    }
    // KeyStore generation failed, fall back to the programmatic provider
    try {
      PcLogger.info("CryptoHelper", "Building ECGenParameterSpec with prime256v1");
      // In the fallback, the private key is returned as PKCS#8 bytes, and the caller is
      // responsible for storing it.
      final ECGenParameterSpec ecGenParameterSpec = new ECGenParameterSpec("prime256v1");
      PcLogger.info("CryptoHelper", "get KeyPairGenerator instance");
      final KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
      PcLogger.info("CryptoHelper", "initialize");
      g.initialize(ecGenParameterSpec, new SecureRandom());
      PcLogger.info("CryptoHelper", "generate");
      final KeyPair keypair = g.genKeyPair();
      PcLogger.info("CryptoHelper", "extracting values");
      final PublicKey publicKey = keypair.getPublic();
      final PrivateKey privateKey = keypair.getPrivate();
      PcLogger.info("CryptoHelper", "public key is " + ByteConverter.byteToHex(publicKey.getEncoded()));
      // Private key's formatting is "PKCS #8: Private-Key Information Syntax Standard" kind of stored format
      final PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(
            privateKey.getEncoded());
      if (PcLogger.dumpEnabled) {
        PcLogger.debug("CryptoHelper",
              "private key is " + ByteConverter.byteToHex(pkcs8EncodedKeySpec.getEncoded()));
      }
      // To be on a safe side, check that the key pair actually produces valid signatures
      if (!verifyKeyPairBytes(pkcs8EncodedKeySpec.getEncoded(), publicKey.getEncoded())) {
        PcLogger.error("CryptoHelper", "Generated key pair produces invalid signature");
        result.errorCode = 15;
        result.privateKey = null;
        result.publicKey = null;
        result.keyAlias = null;
        return result;
      }

      result.errorCode = 0;
      result.privateKey = pkcs8EncodedKeySpec.getEncoded();
      result.publicKey = publicKey.getEncoded();
      result.keyAlias = null;
      return result;
    } catch (final Exception ex) {
      PcLogger.error("CryptoHelper", "Got exception while generating key pair with SC", ex);
      result.errorCode = 7;
      result.privateKey = null;
      result.publicKey = null;
      result.keyAlias = null;
      return result;
    }
  }

  /**
   * SHA256 hash
   *
   * @param input Input data
   * @return Result data or null if input is null or exception occured
   */
  public static byte[] generateSHA256(final byte[] input) {
    if (input == null) {
      PcLogger.warn("CryptoHelper", "generateSHA256: given data is null, returning null");
      return null;
    }
    try {
      final MessageDigest digest =
            MessageDigest.getInstance("SHA-256");
      digest.update(input);
      return digest.digest();
    } catch (final Exception e) {
      PcLogger.error("CryptoHelper", "Got exception", e);
      return null;
    }
  }

  /**
   * Creates signature for the passed data provider.
   * Function SUPPOSES that throttling is under control
   * and this is not the DataProvider which has null in endless loop
   * If alias is not null, the key is taken from the KeyStore and privateKey is ignored
   *
   * @param alias      Alias of key from keyStore for signing
   * @param privateKey Private key raw data
   * @param dp         Data provider
   * @return Byte array containing signature generated for the passed data provider.
   */
  public static byte[] generateSignature(final String alias, final byte[] privateKey,
                                         final PCDataProvider dp) {

    PcLogger.info("CryptoHelper", "Generating signature");
    try {
      final PrivateKey pk;
      // When alias is non-null it takes precedence and privateKey is not read.
      if (alias != null) {
        PcLogger.info("CryptoHelper", "Extracting key from KeyStore");
        pk = loadPrivateKey(alias); // this func extract private key separately
        if (PcLogger.dumpEnabled) {
          PcLogger.debug("CryptoHelper",
                "Private key is: " + (pk == null ? null : ByteConverter.byteToHex(pk.getEncoded())));
        }
      } else {
        PcLogger.info("CryptoHelper", "Extracting key from RAM");
        final KeyFactory factory = KeyFactory.getInstance("EC");
        PcLogger.info("CryptoHelper", "Factory created for algorithm EC");
        final PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKey);
        if (PcLogger.dumpEnabled) {
          PcLogger.debug("CryptoHelper", "Private key is: " + ByteConverter.byteToHex(privateKey));
        }
        pk = factory.generatePrivate(keySpec);
      }
      if (pk == null) {
        PcLogger.error("CryptoHelper", "Private key is null, cannot continue");
        return null;
      }
      PcLogger.info("CryptoHelper", "Private key imported");
      final Signature sig;
      sig = Signature.getInstance("SHA256withECDSA");
      PcLogger.info("CryptoHelper", "Signer created for algorithm SHA256withECDSA");
      sig.initSign(pk);
      byte[] buffer;
      // Null and empty blocks are skipped. A provider that yields no data still produces a
      // signature, over the empty message.
      while ((dp.hasMoreData())) {
        buffer = dp.getNextDataBlock();
        if ((buffer != null) && (buffer.length > 0)) {
          if (PcLogger.verboseEnabled && buffer.length <= 1024) { // do not log long strings
            PcLogger.verbose("CryptoHelper", "Adding data chuck: " + ByteConverter.byteToHex(buffer));
          }
          sig.update(buffer);
        }
      }
      // A SHA256withECDSA signature is DER-encoded, so its length varies from call to call.
      final byte[] signature = sig.sign();
      PcLogger.info("CryptoHelper", "Signature generated: " + signature.length + " bytes");
      return signature;
    } catch (final Exception exc) {
      PcLogger.error("CryptoHelper", "Got exception while generating signature", exc);
      return null;
    }
  }

  /**
   * Returns null if the alias is missing, because the null certificate makes the chained call
   * throw inside the try.
   */
  public static byte[] getPublicKey(String keyName) {
    try {
      final KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
      ks.load(null);
      return ks.getCertificate(keyName).getPublicKey().getEncoded();
    } catch (final Exception exc) {
      PcLogger.error("CryptoHelper", "Cannot extract public key by alias " + keyName, exc);
      return null;
    }
  }

  public static String getSHA256(final byte[] input) {
    if (input == null) {
      PcLogger.warn("CryptoHelper", "generateSHA256: given data is null, returning null");
      return null;
    }
    try {
      // Base64.DEFAULT ends the string with a newline, so a checksum compared in validateCheckSum
      // must carry it too. A null digest makes encodeToString throw, and the catch returns null.
      return Base64.encodeToString(generateSHA256(input), Base64.DEFAULT);
    } catch (final Exception ex) {
      PcLogger.error("CryptoHelper", "Got exception", ex);
      return null;
    }
  }

  /**
   * Helper for removing key from KeyStore.
   *
   * @param alias KeyStore alias
   * @return true if the key was found and deleted, false otherwise
   */
  public static boolean removeKeyFromKeyStore(final String alias) {

    PcLogger.info("CryptoHelper", "Trying to delete key from KeyStore with alias " + alias);

    // A null alias returns false without opening the keystore.
    if (alias == null) {
      PcLogger.info("CryptoHelper", "No alias provided");
      return false;
    }
    boolean result = false;

    try {
      final KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
      ks.load(null);
      if (ks.containsAlias(alias)) {
        PcLogger.info("CryptoHelper", "Found key by alias in KeyStore, deleting");
        // result is set before deleteEntry runs. If deleteEntry throws, the catch resets it to
        // false.
        result = true;
        ks.deleteEntry(alias);
      } else {
        PcLogger.info("CryptoHelper", "Key with such an alias does not exist in KeyStore");
        result = false;
      }
    } catch (final Exception e) {
      PcLogger.error("CryptoHelper", "Caught exception trying to delete key from KeyStore", e);
      result = false;
    }

    return result;
  }

  /**
   * Truncates confirmation code
   *
   * @param data Confirmation code
   * @param D    Desired digits for OTP. Must be in range 6-10
   * @return Truncated code that consists of D digits
   */
  public static String truncate(final byte[] data, final int D) {
    PcLogger.info("CryptoHelper", "Truncating confirmation code");
//    D - The desired number of digits (decimal) of OTP. Must be in the range 6-10
    PcLogger.info("CryptoHelper", "D: " + D);
    // A null array or D outside 6..10 returns null. Empty data throws at data[0] below.
    if (data == null || D < 6 || D > 10) {
      return null;
    }
//    Dhex - Intermediate truncation value (binary) in hexadecimal digits, Dhex = (D / 3) * 2 in integer arithmetic
    int Dhex = (int) (new BigDecimal(D / 3 * 2).setScale(0, RoundingMode.DOWN).longValue());
    if (Dhex == 0) {
      Dhex = 1;
    }
    PcLogger.info("CryptoHelper", "Dhex: " + Dhex);
//    L - Number of bytes returned by CKM or KDM
    final int L = data.length;
    PcLogger.info("CryptoHelper", "L: " + L);
//    BL - Number of bytes in each block, BL = L / Dhex in integer arithmetic
    final int BL = (int) (new BigDecimal(L / Dhex).setScale(0, RoundingMode.UP).longValue());
    PcLogger.info("CryptoHelper", "BL: " + BL);
//    BX - Value returned by XOR operations (binary), BX[i] = B[i * BL] ⊕ B[i * BL + 1] ⊕... ⊕ B[i * BL + BL - 1]
    final byte BX[] = new byte[Dhex];
    // Each BX byte is the XOR of one BL-byte block. When L is smaller than Dhex, BL is 0 and every
    // BX byte equals data[0].
    for (int i = 0; i < Dhex; i++) {
      BX[i] = data[i * BL];
      for (int j = 1; j < BL; j++) {
        BX[i] ^= data[i * BL + j];
      }
    }
    return DynamicTruncator.truncate(BX, D, true);
  }

  /**
   * Validates checksum for input byte array
   *
   * @param checksum Checksum given with input data, must be base-64 encoded
   * @param data     Input data
   * @return true if checksum is null or empty or is SHA256 of the input (case-insensitively),
   * false otherwise
   */
  public static boolean validateCheckSum(final String checksum, final byte[] data) {
    // A null or empty checksum means no check was requested, so any data passes, including null.
    if (checksum == null || checksum.isEmpty()) {
      return true;
    }
    final String checksumFromFile = getSHA256(data);
    PcLogger.verbose("CryptoHelper", "given checksum: " + checksum);
    PcLogger.verbose("CryptoHelper", "calculated checksum: " + checksumFromFile);
    return checksum.equalsIgnoreCase(checksumFromFile);
  }

  /**
   * SHA256 hash
   *
   * @param ipString Input data
   * @return Result data
   */
  public static byte[] generateSHA256(final String ipString) {
    try {
      final MessageDigest digest =
            MessageDigest.getInstance("SHA-256");
      digest.reset();
      // getBytes uses the platform default charset, which on Android is UTF-8. Null input throws
      // and returns null.
      return digest.digest(ipString.getBytes());
    } catch (final Exception e) {
      PcLogger.error("CryptoHelper", "Got exception", e);
      return null;
    }
  }

  /**
   * Removes marker padding from the input data
   *
   * @param input Input data with marker padding
   * @return Unpadded data, rounded up to an even length
   */
  static byte[] removeMarkerPadding(final byte[] input) {
    // Every trailing 0x0B is stripped and an odd length is rounded up by one. For example, 19 data
    // bytes followed by thirteen 0x0B bytes return 20 bytes. Input must have an even length, or
    // the rounding can run past its end.
    int maxIdx = input.length;
    while (maxIdx > 0 && input[maxIdx - 1] == 0x0B) {
      maxIdx--;
    }
    if (maxIdx % 2 == 1) {
      maxIdx++;
    }
    final byte[] ret = new byte[maxIdx];
    System.arraycopy(input, 0, ret, 0, maxIdx);
    return ret;
  }

  /**
   * Removes PKCS#7 padding from the input data
   *
   * @param src Input data with PKCS#7 padding
   * @return Unpadded data
   */
  static byte[] removePkcs7Padding(final byte[] src) {
    // The padding value is not validated
    final int size = src.length - src[src.length - 1];
    final byte[] dest = new byte[size];
    System.arraycopy(src, 0, dest, 0, size);
    return dest;
  }

  /**
   * Generate HMAC message using HMAC SHA-256 and DP module
   *
   * @param key Key for HMAC
   * @param dp  DataProvider for accessing data
   * @return Result data
   */
  private static byte[] computeHmac(final byte[] key, final PCDataProvider dp) {
    PcLogger.info("CryptoHelper", "Generate HMAC message");
    byte[] res = null;
    //Load up the hmac
    //create the specification
    //create associated key
    Mac hmac;
    try {
      hmac = Mac.getInstance("HmacSHA256");
      final SecretKeySpec secretKey = new SecretKeySpec(key, "HmacSHA256");
      hmac.init(secretKey);
      byte[] buffer;
      while ((dp.hasMoreData())) {
        buffer = dp.getNextDataBlock();
        if ((buffer != null) && (buffer.length > 0)) {
          if (PcLogger.verboseEnabled && buffer.length <= 1024) { // do not log long strings
            PcLogger.verbose("CryptoHelper", "Adding data chuck: " + ByteConverter.byteToHex(buffer));
          }
          hmac.update(buffer);
        }
      }
      res = hmac.doFinal();
    } catch (final Exception e) {
      PcLogger.error("CryptoHelper", "Caught exception while generating HMAC message", e);
    }
    return res;
  }

  /**
   * Helper function which decodes the key pair and then verifies the signature.
   * if it fails for any reason, it means it is "invalid".
   * both params cannot be null or zero
   *
   * @param privateKey should be PKCS8 encoded
   * @param publicKey  should be X509 encoded
   * @return true if key pair is valid. False otherwise
   */
  private static boolean verifyKeyPairBytes(final byte[] privateKey, final byte[] publicKey) {
    // Any failure to decode either key counts as an invalid pair.
    try {
      return checkSignature(KeyFactory.getInstance("EC")
            .generatePrivate(new PKCS8EncodedKeySpec(privateKey)),
            KeyFactory.getInstance("EC")
                  .generatePublic(new X509EncodedKeySpec(publicKey)));
    } catch (final Exception ex) {
      PcLogger.error("CryptoHelper", "Exception caught while getting keys from byte values", ex);
      return false;
    }
  }

  /**
   * Function to make sure, that with the current and given keys, signature operations are valid
   *
   * @param priv Private key
   * @param pub  Public key
   * @return True if keys are valid
   */
  private static boolean checkSignature(final PrivateKey priv, final PublicKey pub) {
    try {
      // Only the sign-then-verify round trip matters; the content of the test message does not.
      final String testStr = "12345678901234567890123456789012";
      final Signature signature = Signature.getInstance("SHA256withECDSA");
      signature.initSign(priv);
      signature.update(testStr.getBytes());
      final byte[] testResult = signature.sign();
      final Signature checkSignature = Signature.getInstance("SHA256withECDSA");
      checkSignature.initVerify(pub);
      checkSignature.update(testStr.getBytes());
      if (!checkSignature.verify(testResult)) {
        PcLogger.error("CryptoHelper", "signCheck failed, verify result is negative");
        return false;
      }
      return true;
    } catch (final Exception ex) {
      PcLogger.error("CryptoHelper", "Exception caught while signCheck", ex);
      return false;
    }
  }

  /**
   * Extracts private key from Key Store by alias.
   *
   * @param alias Specified alias
   * @return Private key
   */
  static PrivateKey loadPrivateKey(final String alias) {
    try {
      final KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
      ks.load(null);
      // AndroidKeyStore entries take no password. getKey returns null for an unknown alias, and
      // generateSignature checks for that null.
      final PrivateKey privateKey = (PrivateKey) ks.getKey(alias, null);
      return privateKey;
    } catch (final Exception exc) {
      PcLogger.error("CryptoHelper", "Cannot extract key by alias " + alias, exc);
      return null;
    }
  }


}
