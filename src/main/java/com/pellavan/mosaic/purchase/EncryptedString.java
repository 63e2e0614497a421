/*
 * Encrypts card text once, at construction, with the RSA public key chosen by environment, and
 * keeps only the base64 ciphertext. toString and the parcel both carry that ciphertext, so a copy
 * read back from a parcel is rebuilt through the private constructor without encrypting again. Any
 * failure to encrypt reaches the caller of the public constructor as an unchecked
 * IllegalStateException.
 */
package com.pellavan.mosaic.purchase;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.pellavan.mosaic.app.reqs.Environment;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Card data encrypted with the payment processor's public key of one environment. The plain text
 * is encrypted at once and not kept; toString() is the base64 ciphertext that goes on the wire.
 */
public class EncryptedString implements Parcelable {

    // The processor's public key (X.509, base64) for the environments other than PRODUCTION.
    private static final String TEST_PROCESSOR_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA6VSWZqlzBvKMVjtMAgrsY0a4JYoQP3BTruPgzIGc0TTCOH2A"
            + "88WQ1x7cfAUSvvW7nHNc1Bvj2MEo7k/HGyOgzOL1blMtzNwY9aCWzhmi3PMnVNbFT5heWa7SbndOghQtp5mS9u7nBZSJ"
            + "L3alhzJ2cBdiD2W5xPp47LspQZjEePF068xigPWAFBkYKQ/+V5kzhNCB+oBKg6zwyrJhagTEXdOv5t+4VrHFXytuu+V2"
            + "1mKoX4lPV9XFSh/E5np+YKcvwvGg9B+asNlpPPV0zh1HlM24hsuKgHB/5WD4V86IvOdQji5Ky83hkhZ8pggqdE+2cz/n"
            + "Vi/OiVL6m4lGoiHffwIDAQAB";

    private static final String PRODUCTION_PROCESSOR_KEY = "YOUR_PROCESSOR_PUBLIC_KEY";

    /**
     * Reads back exactly the one string that writeToParcel wrote and wraps it without encrypting,
     * so the ciphertext crosses the parcel unchanged.
     */
    public static final Parcelable.Creator<EncryptedString> CREATOR = new Parcelable.Creator<EncryptedString>() {
        @Override
        public EncryptedString createFromParcel(Parcel source) {
            return new EncryptedString(source.readString());
        }

        @Override
        public EncryptedString[] newArray(int size) {
            return new EncryptedString[size];
        }
    };

    /**
     * Base64 without line breaks (NO_WRAP), so it fits into a request as a single token.
     */
    private final String mCipherText;

    public EncryptedString(String plain, Environment env) {
        mCipherText = encrypt(plain, env);
    }

    private EncryptedString(String cipherText) {
        mCipherText = cipherText;
    }

    private static String encrypt(String plain, Environment env) {
        // Every environment other than PRODUCTION, staging included, gets the test key.
        String key = env == Environment.PRODUCTION ? PRODUCTION_PROCESSOR_KEY : TEST_PROCESSOR_KEY;
        try {
            // The key text is base64 of an X.509 SubjectPublicKeyInfo. Text that is not valid
            // base64 makes Base64.decode throw IllegalArgumentException, which is why the catch
            // below lists that exception too.
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
            // PKCS#1 v1.5 padding is randomized, so the same text encrypts to a different
            // ciphertext each time. The whole text must fit in one RSA block, or doFinal throws a
            // GeneralSecurityException.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] encrypted = cipher.doFinal(plain.getBytes(Charset.forName("UTF-8")));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Checked crypto errors and a badly encoded key both become one unchecked exception
            // that names the environment, so callers need no try/catch.
            throw new IllegalStateException("No usable card encryption key for " + env, e);
        }
    }

    @Override
    public String toString() {
        return mCipherText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCipherText);
    }
}
