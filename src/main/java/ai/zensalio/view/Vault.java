package ai.zensalio.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/// The phone's side of a board's key: sealed with AES-GCM under an Android
/// Keystore key, and stored only in that shape.
final class Vault {
    private static final String KEY_STORE = "AndroidKeyStore";
    /**
     * Every board is sealed under this one alias. Changing it leaves every stored record
     * unreadable, and get returns null for each.
     */
    private static final String ALIAS = "zensalio.boards.v1";
    private static final String PREFS_NAME = "zensalio.vault";

    private final SharedPreferences prefs;

    Vault(Context ctx) {
        this.prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /// The sealing key, created once.  Not gated on the lock screen.
    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance(KEY_STORE);
        store.load(null);
        // Null when the alias is absent, which creates the key on first use.
        KeyStore.Entry existing = store.getEntry(ALIAS, null);
        if (existing instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) existing).getSecretKey();
        }
        KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
        gen.init(new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            // No setUserAuthenticationRequired(true): see the note above.
            .build());
        return gen.generateKey();
    }

    /// Store `secret` for `id`, replacing whatever was there.  Stored as
    /// one byte of IV length, the IV, then the ciphertext, in base64.
    void put(String id, String secret) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is given: the Keystore picks a fresh one for each seal, and it is read back from
        // the cipher.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        // Bound to the id: a record moved to another id will not decrypt,
        // instead of silently opening the wrong board.
        cipher.updateAAD(id.getBytes(StandardCharsets.UTF_8));
        byte[] iv = cipher.getIV();
        byte[] sealed = cipher.doFinal(secret.getBytes(StandardCharsets.UTF_8));
        byte[] blob = new byte[1 + iv.length + sealed.length];
        // The IV length fits in one byte. For a 12-byte IV and a 43-character key: 43 + 16 tag
        // bytes = 59, so the blob is 1 + 12 + 59 = 72 bytes.
        blob[0] = (byte) iv.length;
        System.arraycopy(iv, 0, blob, 1, iv.length);
        System.arraycopy(sealed, 0, blob, 1 + iv.length, sealed.length);
        // commit: the write is on disk before this returns
        if (!prefs.edit().putString(id, Base64.encodeToString(blob, Base64.NO_WRAP)).commit()) {
            throw new IllegalStateException("could not write the vault");
        }
    }

    /// The secret for `id`, or null when it cannot be had: no such record,
    /// a record sealed on a different device, or the Keystore key is gone.
    String get(String id) {
        String encoded = prefs.getString(id, null);
        if (encoded == null) return null;
        try {
            byte[] blob = Base64.decode(encoded, Base64.NO_WRAP);
            // Reads back the layout written by put: length byte, IV, then ciphertext with its tag.
            int ivLength = blob[0];
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(
                Cipher.DECRYPT_MODE,
                key(),
                new GCMParameterSpec(128, Arrays.copyOfRange(blob, 1, 1 + ivLength)));
            cipher.updateAAD(id.getBytes(StandardCharsets.UTF_8));
            byte[] plain = cipher.doFinal(blob, 1 + ivLength, blob.length - 1 - ivLength);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    void remove(String id) {
        // Removing an id with no record leaves the vault unchanged.
        prefs.edit().remove(id).commit();
    }
}
