/*
 * Signs a user in to a Microsoft consumer account with AppAuth and keeps the resulting AuthState,
 * encrypted, in private shared preferences. authorization stores the client id and the request's
 * state as "pending" and returns the browser intent. complete checks the returned response against
 * those stored values, exchanges the code for tokens and saves the state, which also removes
 * "pending". accessToken decrypts the saved state, refreshes tokens when needed and saves any
 * change, and disconnect drops the session. One lock, shared by all instances, guards the checks
 * and writes on "session" and "pending".
 */
package net.renvezo.galleryonedrive

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.core.net.toUri
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import java.security.KeyStore
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ResponseTypeValues

class MicrosoftAccount(private val context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("microsoft-account", Context.MODE_PRIVATE)

    val clientId: String get() = prefs.getString("client", "").orEmpty()
    val connected: Boolean get() = prefs.contains("session")

    fun authorization(service: AuthorizationService, clientId: String): Intent {
        val id = UUID.fromString(clientId.trim()).toString()
        // UUID.toString gives the canonical lowercase form, so an id that parses but is written
        // differently, such as "1-2-3-4-5", fails the comparison; a new sign-in is also refused
        // while a session exists.
        require(!connected && id == clientId.trim().lowercase())
        val request = AuthorizationRequest.Builder(
            CONFIG,
            id,
            ResponseTypeValues.CODE,
            REDIRECT,
        ).setScope("https://graph.microsoft.com/Files.ReadWrite offline_access")
            .setPrompt("select_account").build()
        // commit writes synchronously and returns false on failure, and check turns that into an
        // exception, so no intent is returned unless the pending state was stored.
        check(
            prefs.edit().putString("client", id).putString("pending", request.state).commit(),
        )
        return service.getAuthorizationRequestIntent(request)
    }

    fun complete(
        service: AuthorizationService,
        data: Intent,
        completed: (Boolean) -> Unit,
    ) {
        val response = AuthorizationResponse.fromIntent(data)
        // The response must carry the client id, pending state and redirect that authorization
        // stored; otherwise no token request is made.
        if (
            response == null ||
            response.request.clientId != clientId ||
            response.request.state != prefs.getString("pending", null) ||
            response.request.redirectUri != REDIRECT
        ) return completed(false)
        val state = AuthState(response, AuthorizationException.fromIntent(data))
        service.performTokenRequest(response.createTokenExchangeRequest()) { token, error ->
            state.update(token, error)
            // Success needs a refresh token as well as authorization. Inside the lock, "pending"
            // is read again, because disconnect may have removed it during the token request, and
            // a failed save gives false instead of an exception.
            val accepted = state.isAuthorized && state.refreshToken != null &&
                synchronized(lock) {
                    response.request.state ==
                        prefs.getString("pending", null) &&
                        runCatching { save(state) }.isSuccess
                }
            completed(accepted)
        }
    }

    fun accessToken(): String {
        val encoded = prefs.getString("session", null) ?: throw SignInRequired()
        val state = AuthState.jsonDeserialize(decrypt(encoded))
        val ready = CountDownLatch(1)
        var value: String? = null
        var error: Exception? = null
        // A service is created for each call and disposed in the finally block below.
        val service = AuthorizationService(context)
        try {
            // The callback counts the latch down in finally, so the waiting thread is woken even
            // when this block throws.
            state.performActionWithFreshTokens(service) { token, _, failure ->
                try {
                    if (failure == null && token != null) synchronized(lock) {
                        // If the stored session changed after it was read here, the refreshed
                        // tokens are discarded.
                        if (prefs.getString("session", null) != encoded) throw SignInRequired()
                        // The state is written back only when the refresh changed its serialized
                        // form.
                        if (state.jsonSerializeString() != decrypt(encoded)) save(state)
                        value = token
                    } else error =
                        if (failure?.error in setOf("invalid_grant", "interaction_required", "login_required")) {
                            SignInRequired()
                        } else IOException("Microsoft authentication unavailable", failure)
                } catch (exception: Exception) {
                    error = exception
                } finally {
                    ready.countDown()
                }
            }
            // If the wait runs out, the callback can still run later, but its result is no longer
            // read.
            if (!ready.await(35, TimeUnit.SECONDS)) {
                throw IOException("Microsoft authentication timed out")
            }
            error?.let { throw it }
            return value ?: throw SignInRequired()
        } finally {
            service.dispose()
        }
    }

    fun disconnect() = synchronized(lock) {
        // The Keystore key stays, so a later save reuses it.
        check(prefs.edit().remove("session").remove("pending").commit())
    }

    private fun save(state: AuthState) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Passing true creates the key on the first save.
        cipher.init(Cipher.ENCRYPT_MODE, key(true))
        // Stored as the IV followed by the GCM ciphertext.
        val encrypted = cipher.iv + cipher.doFinal(state.jsonSerializeString().toByteArray())
        // Removing "pending" in the same commit makes a repeated complete with the same response
        // fail its state check.
        check(
            prefs.edit().putString(
                "session",
                Base64.encodeToString(encrypted, Base64.NO_WRAP),
            ).remove("pending").commit(),
        )
    }

    private fun decrypt(encoded: String): String {
        val data = Base64.decode(encoded, Base64.NO_WRAP)
        // Data no longer than the 12-byte IV holds no ciphertext, so it is treated as a lost
        // session.
        if (data.size <= IV_LENGTH) throw SignInRequired()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(false),
            GCMParameterSpec(128, data, 0, IV_LENGTH),
        )
        return String(cipher.doFinal(data, IV_LENGTH, data.size - IV_LENGTH))
    }

    private fun key(create: Boolean): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val key = store.getKey(KEY_ALIAS, null) as? SecretKey
        if (key != null) return key
        // When decrypting, a missing key means sign-in is required; creating a new key could not
        // decrypt the old data.
        if (!create) throw SignInRequired()
        val next = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        // The key is 256-bit AES limited to GCM with no padding, which matches the
        // "AES/GCM/NoPadding" cipher used by save and decrypt.
        next.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build(),
        )
        return next.generateKey()
    }

    companion object {
        private const val IV_LENGTH = 12
        private const val KEY_ALIAS = "onedrive-oauth"
        val REDIRECT: Uri = "example.galleryonedrive://oauth2redirect".toUri()
        private val CONFIG = AuthorizationServiceConfiguration(
            "https://login.microsoftonline.com/consumers/oauth2/v2.0/authorize".toUri(),
            "https://login.microsoftonline.com/consumers/oauth2/v2.0/token".toUri(),
        )
        /**
         * The lock lives in the companion, so all instances in the process share it.
         */
        private val lock = Any()
    }
}
