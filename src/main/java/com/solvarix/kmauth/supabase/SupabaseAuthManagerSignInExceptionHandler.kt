/*
 * Handles uncaught failures in coroutines that sign in with an OAuth provider. A failure is logged
 * with the provider, published as a failure through KMAuthSupabase, and resumed into the manager's
 * waiting continuation, and the session collection job is cancelled. Because it is keyed by
 * CoroutineExceptionHandler, the coroutine context uses it for uncaught exceptions.
 */
package com.solvarix.kmauth.supabase

import co.touchlab.kermit.Logger
import com.solvarix.kmauth.supabase.model.SupabaseOAuthProvider
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.cancel

class SupabaseAuthManagerSignInExceptionHandler(
    private val supabaseOAuthProvider: SupabaseOAuthProvider,
    private val supabaseAuthManager: SupabaseAuthManager,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Logger.withTag("SupabaseAuthManager").e("Supabase signIn with $supabaseOAuthProvider failed: $exception")
        KMAuthSupabase.updateSupabaseUserResult(
            Result.failure(
                Exception("Supabase signIn with $supabaseOAuthProvider failed: $exception")
            )
        )
        // The waiting caller receives the failure as a Result value rather than as a thrown exception.
        supabaseAuthManager.continuation?.resume(
            Result.failure(Exception("Supabase signIn with $supabaseOAuthProvider failed: $exception"))
        )
        // This ends any session collection that is still running; when sessionJob is null there is
        // nothing to cancel.
        supabaseAuthManager.sessionJob?.cancel("SupabaseAuthManager Authentication failed exceptionHandler: $exception")
    }
}
