package com.solvarix.kmauth.supabase

import com.solvarix.kmauth.supabase.model.SupabaseAuthConfig
import com.solvarix.kmauth.supabase.model.SupabaseDefaultAuthProvider
import com.solvarix.kmauth.supabase.model.SupabaseUser
import io.github.jan.supabase.SupabaseClient
import kotlin.coroutines.Continuation
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Signs users up and in against Supabase Auth through the caller's [supabaseClient], which must
 * have Auth installed. Each call returns the user of the new session, or the failure that is also
 * published to [KMAuthSupabase].
 */
class SupabaseAuthManager(
    val supabaseClient: SupabaseClient,
    /** Passed on to every sign-in and sign-up call when set. */
    var redirectUrl: String? = null,
) {
    // A CoroutineExceptionHandler is only consulted for a direct child of a SupervisorJob (or a
    // root coroutine), so the session job is launched straight into this scope. One thread at a
    // time runs it, so a session job starts only after the flow has stored it in sessionJob and
    // its completion can clear it.
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))

    /** The running session status collection; null when none runs. */
    internal var sessionJob: Job? = null

    /** The caller waiting for the current sign-in or sign-up. */
    internal var continuation: Continuation<Result<SupabaseUser?>>? = null

    /**
     * The handler handed to the flow publishes a failure, resumes the caller with it and cancels
     * sessionJob.
     */
    suspend fun signIn(provider: SupabaseDefaultAuthProvider, config: SupabaseAuthConfig): Result<SupabaseUser?> =
        awaitResult {
            signInWithSupabase(provider, this@SupabaseAuthManager, SupabaseAuthManagerDefaultSignInExceptionHandler(provider, this@SupabaseAuthManager), config)
        }

    /**
     * ID_TOKEN is refused here with a failure; it only supports signIn.
     */
    suspend fun signUp(provider: SupabaseDefaultAuthProvider, config: SupabaseAuthConfig): Result<SupabaseUser?> =
        awaitResult {
            signUpSupabase(provider, this@SupabaseAuthManager, SignUpExceptionHandler(provider, this@SupabaseAuthManager), config)
        }

    /** Runs [flow] on [scope] and suspends until it, or its handlers, resume [continuation]. */
    private suspend fun awaitResult(flow: suspend CoroutineScope.() -> Unit): Result<SupabaseUser?> =
        suspendCoroutine {
            // Calls must not overlap: a call made before the last one resumes replaces the
            // continuation that the collector and handlers resume. There is no timeout; the caller
            // waits until the flow or a handler resumes it.
            continuation = it
            scope.launch { scope.flow() }
        }
}
