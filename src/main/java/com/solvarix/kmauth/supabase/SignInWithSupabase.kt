/*
 * Runs one Supabase sign-in by email, ID token or phone, picking the config builder and whether to
 * pass the manager's redirect URL, then replaces any running session-status collector with a new
 * one launched in the caller's scope. The manager supplies the client and redirect URL, plus the
 * mutable sessionJob and continuation slots that this function reads and writes. The collector job
 * clears its own slot when it completes. On an exception the failure is sent to KMAuthSupabase and
 * to the waiting continuation before any collector is cancelled.
 */
package com.solvarix.kmauth.supabase

import co.touchlab.kermit.Logger
import com.solvarix.kmauth.supabase.model.PhoneConfirmationChannel
import com.solvarix.kmauth.supabase.model.SupabaseAuthConfig
import com.solvarix.kmauth.supabase.model.SupabaseDefaultAuthProvider
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.auth.providers.builtin.IDToken
import io.github.jan.supabase.auth.providers.builtin.Phone
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Signs in with the chosen built-in provider, then (re)starts collection of the session status in
 * this scope. Failures are reported through the shared result and the pending continuation rather
 * than rethrown; a cancellation is reported the same way and then rethrown.
 */
internal suspend fun CoroutineScope.signInWithSupabase(
    supabaseDefaultAuthProvider: SupabaseDefaultAuthProvider,
    authManager: SupabaseAuthManager,
    exceptionHandler: CoroutineExceptionHandler,
    authConfig: SupabaseAuthConfig
) {
    try {
        // Builders are made for all three providers, but only the one picked below is handed to
        // signInWith, which applies it to its config object.
        val email: Email.Config.() -> Unit = {
            this.email = authConfig.email
            this.password = authConfig.password
        }

        val idToken: IDToken.Config.() -> Unit = {
            this.idToken = authConfig.idToken
            this.provider = authConfig.provider?.toIdTokenProvider()
            this.accessToken = authConfig.accessToken
            this.nonce = authConfig.nonce
        }
        val phone: Phone.Config.() -> Unit = {
            this.phone = authConfig.phone
            this.password = authConfig.password
            this.channel =
                PhoneConfirmationChannel.toSupabaseChannel(authConfig.channel)
        }

        // Each branch uses the overload with a redirect URL only when redirectUrl is set; for
        // example, a null redirectUrl with PHONE calls signInWith(Phone, config = phone).
        when (supabaseDefaultAuthProvider) {
            SupabaseDefaultAuthProvider.EMAIL -> {
                if (authManager.redirectUrl != null) {
                    authManager.supabaseClient.auth.signInWith(
                        Email,
                        authManager.redirectUrl,
                        config = email
                    )
                } else {
                    authManager.supabaseClient.auth.signInWith(
                        Email, config = email
                    )
                }
            }

            SupabaseDefaultAuthProvider.ID_TOKEN -> {
                if (authManager.redirectUrl != null) {
                    authManager.supabaseClient.auth.signInWith(
                        IDToken,
                        authManager.redirectUrl,
                        config = idToken
                    )
                } else {
                    authManager.supabaseClient.auth.signInWith(
                        IDToken,
                        config = idToken
                    )
                }
            }

            SupabaseDefaultAuthProvider.PHONE -> {
                if (authManager.redirectUrl != null) {
                    authManager.supabaseClient.auth.signInWith(
                        Phone,
                        authManager.redirectUrl,
                        config = phone
                    )
                } else {
                    authManager.supabaseClient.auth.signInWith(
                        Phone,
                        config = phone
                    )
                }
            }
        }

        // Cancelling the earlier collector before storing the new one leaves at most one collector
        // in sessionJob. The identity check in the completion handler then keeps the old job's
        // completion from clearing the new reference.
        authManager.sessionJob?.cancel()
        authManager.sessionJob = launch(context = exceptionHandler) {
            // The collector gets the launched coroutine's own scope, not the outer scope this
            // function extends.
            authManager.supabaseClient.auth.sessionStatus.collect(
                SessionStatusCollector(
                    authManager,
                    scope = this
                )
            )
        }.apply {
            // Clears the reference on any completion, including cancellation and failure, so a
            // finished job is never cancelled again; a job that a later call stored stays.
            invokeOnCompletion { cause ->
                Logger.withTag("SupabaseAuthManager")
                    .d("Session collection completed: ${cause?.message ?: "Completed"}")
                if (cause is CancellationException) {
                    Logger.withTag("SupabaseAuthManager")
                        .d("Session collection was cancelled: ${cause.message}")
                }
                if (authManager.sessionJob === this@apply) authManager.sessionJob = null
            }
        }
    } catch (e: Exception) {
        Logger.withTag("SupabaseAuthManager")
            .e("Supabase signIn with $supabaseDefaultAuthProvider failed: $e")
        KMAuthSupabase.updateSupabaseUserResult(
            Result.failure(Exception("Supabase signIn with $supabaseDefaultAuthProvider failed: $e"))
        )
        // The continuation is resumed with a new failure that carries the same message as the
        // shared result.
        authManager.continuation?.resume(Result.failure(Exception("Supabase signIn with $supabaseDefaultAuthProvider failed: $e")))
        // If sign-in itself threw, this cancels the collector left by an earlier call, so no stale
        // session stream keeps running after a failure.
        authManager.sessionJob?.cancel("SupabaseAuthManager Authentication failed: $e")
        // Other exceptions end here, but a cancellation is rethrown so the caller's coroutine
        // still sees it.
        if (e is CancellationException) throw e
    }
}
