/* Stand-in for Firebase Authentication (not served): accounts kept in this process (e-mail -> salted
 * SHA-256 password hash and uid); e-mail/password sign-in and registration, Google credentials
 * (GoogleAuthProvider, id token "google-id-token:<email>" as the Google sign-in stand-in hands out) and
 * opaque id tokens that the backend stand-in maps back with userForIdToken. Tasks come back completed
 * (their listeners run on the main looper). */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseAuth {

    static final String GOOGLE_ID_TOKEN_PREFIX = "google-id-token:";

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Account> ACCOUNTS = new HashMap<>();
    private static final Map<String, FirebaseUser> USERS_BY_ID_TOKEN = new HashMap<>();
    private static final Map<String, String> LATEST_ID_TOKEN = new HashMap<>();
    private static FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /**
     * Stand-in hook (no such method in Firebase): the user an id token from FirebaseUser.getIdToken was
     * issued to, or null for an unknown token. The backend stand-in verifies the app's id tokens with it.
     */
    public static synchronized FirebaseUser userForIdToken(String idToken) {
        return idToken == null ? null : USERS_BY_ID_TOKEN.get(idToken);
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        checkNotEmpty(email, password);
        Account account = ACCOUNTS.get(email.trim().toLowerCase(Locale.US));
        if (account == null) {
            return failure("There is no user record corresponding to this identifier. The user may have been deleted.");
        }
        if (account.passwordHash == null || !account.passwordHash.equals(hash(account.salt, password))) {
            return failure("The password is invalid or the user does not have a password.");
        }
        return signIn(account.user);
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        checkNotEmpty(email, password);
        String key = email.trim().toLowerCase(Locale.US);
        if (!key.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return failure("The email address is badly formatted.");
        }
        if (password.length() < 6) {
            return failure("The given password is invalid. [ Password should be at least 6 characters ]");
        }
        if (ACCOUNTS.containsKey(key)) {
            return failure("The email address is already in use by another account.");
        }
        Account account = new Account(key);
        account.salt = randomHex(16);
        account.passwordHash = hash(account.salt, password);
        ACCOUNTS.put(key, account);
        return signIn(account.user);
    }

    /** Signs in with the account of the e-mail the Google id token names, creating it if needed. */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String idToken = credential.idToken;
        if (idToken == null || !idToken.startsWith(GOOGLE_ID_TOKEN_PREFIX)
                || !idToken.contains("@")) {
            return failure("The supplied auth credential is malformed or has expired.");
        }
        String key = idToken.substring(GOOGLE_ID_TOKEN_PREFIX.length()).trim().toLowerCase(Locale.US);
        Account account = ACCOUNTS.get(key);
        if (account == null) {
            account = new Account(key);
            ACCOUNTS.put(key, account);
        }
        return signIn(account.user);
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /** The user's latest id token, or a new one when forced or none was issued yet. */
    static synchronized String idToken(FirebaseUser user, boolean forceRefresh) {
        String token = LATEST_ID_TOKEN.get(user.getUid());
        if (token == null || forceRefresh) {
            token = "fbid." + randomHex(24);
            LATEST_ID_TOKEN.put(user.getUid(), token);
            USERS_BY_ID_TOKEN.put(token, user);
        }
        return token;
    }

    private static Task<AuthResult> signIn(FirebaseUser user) {
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    private static Task<AuthResult> failure(String message) {
        return Tasks.forException(new FirebaseAuthException(message));
    }

    private static void checkNotEmpty(String email, String password) {
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            return hex(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return hex(random);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static final class Account {
        final FirebaseUser user;
        String salt;
        String passwordHash;

        Account(String email) {
            user = new FirebaseUser(randomHex(14), email);
        }
    }
}
