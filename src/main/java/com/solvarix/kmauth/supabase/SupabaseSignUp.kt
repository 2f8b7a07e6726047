/*
 * Runs a Supabase sign-up and, on success, starts a fresh coroutine that collects the resulting
 * session through collectSignUpSession. The provider picks the credential type, and the manager's
 * redirectUrl picks the signUpWith overload. The manager also supplies the client, the waiting
 * continuation and the sessionJob slot where the collector is stored. Every failure in the try
 * block, the ID_TOKEN rejection included, takes the same path as SignUpExceptionHandler: log,
 * publish as the user result, resume the continuation, cancel the session job.
 */
package com.solvarix.kmauth.supabase

import co.touchlab.kermit.Logger
import com.solvarix.kmauth.supabase.model.SupabaseAuthConfig
import com.solvarix.kmauth.supabase.model.SupabaseDefaultAuthProvider
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.auth.providers.builtin.Phone
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Signs up with the given Supabase provider and then starts collecting the session status.
 * Failures are logged, reported as the user result, passed to the pending continuation
 * and cancel the session job; a cancellation is then rethrown.
 */

internal suspend fun CoroutineScope.signUpSupabase(
    provider: SupabaseDefaultAuthProvider,
    manager: SupabaseAuthManager,
    exceptionHandler: CoroutineExceptionHandler,
    config: SupabaseAuthConfig,
) {
    try {
        val builderEmail = SupabaseAuthManagerEmailConfigBlock(config)

        val builderPhone = SupabaseAuthManagerPhoneConfigBlock(config)

        val redirectUrl = manager.redirectUrl

        // The check runs after both builders are made; the throw is caught below like any sign-up
        // failure.
        if (provider == SupabaseDefaultAuthProvider.ID_TOKEN) {
            throw IllegalArgumentException(
                "ID_TOKEN provider does not support signUpWith. " +
                        "Use signInWith instead, which handles both sign-in and registration automatically."
            )
        }
        // Only EMAIL uses the email builder, and any provider other than EMAIL and ID_TOKEN falls
        // into the Phone branch.
        if (provider == SupabaseDefaultAuthProvider.EMAIL) {
            if (redirectUrl != null) {
                manager.supabaseClient.auth.signUpWith(
                    Email,
                    redirectUrl,
                    config = builderEmail
                )
            } else {
                manager.supabaseClient.auth.signUpWith(Email, config = builderEmail)
            }
        } else {
            if (redirectUrl != null) {
                manager.supabaseClient.auth.signUpWith(
                    Phone,
                    redirectUrl,
                    config = builderPhone
                )
            } else {
                manager.supabaseClient.auth.signUpWith(Phone, config = builderPhone)
            }
        }

        // Any earlier collector is cancelled first, so only one session job writes results at a
        // time.
        manager.sessionJob?.cancel()
        // The collector runs under the passed handler, so its failures are reported like sign-up
        // failures, and the completion handler receives the job it watches.
        manager.sessionJob = launch(exceptionHandler) {
            collectSignUpSession(manager)
        }.also { job ->
            job.invokeOnCompletion(SupabaseAuthManagerSessionCompletionHandler(manager, job))
        }
    } catch (e: Exception) {
        Logger.withTag("SupabaseAuthManager").e("Supabase signUp with $provider failed: $e")
        KMAuthSupabase.updateSupabaseUserResult(
            Result.failure(Exception("Supabase signUp with $provider failed: $e"))
        )
        manager.continuation?.resume(
            Result.failure(Exception("Supabase signUp with $provider failed: $e"))
        )
        manager.sessionJob?.cancel("SupabaseAuthManager Registration failed: $e")
        // A cancellation is reported like other failures, then rethrown so the calling coroutine
        // still stops.
        if (e is CancellationException) throw e
    }
}
