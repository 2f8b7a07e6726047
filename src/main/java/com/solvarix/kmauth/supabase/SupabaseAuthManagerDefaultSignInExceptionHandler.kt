/*
 * Handles uncaught failures in coroutines that sign in with a default provider. A failure is
 * logged, published as a failure through KMAuthSupabase, and resumed into the manager's waiting
 * continuation, and the manager's session collection job is cancelled. The handler is keyed by
 * CoroutineExceptionHandler, so the coroutine machinery finds it in the context and calls it for
 * uncaught exceptions.
 */
package com.solvarix.kmauth.supabase

import co.touchlab.kermit.Logger
import com.solvarix.kmauth.supabase.model.SupabaseDefaultAuthProvider
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.cancel

class SupabaseAuthManagerDefaultSignInExceptionHandler(
    private val supabaseDefaultAuthProvider: SupabaseDefaultAuthProvider,
    private val supabaseAuthManager: SupabaseAuthManager,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Logger.withTag("SupabaseAuthManager").e("Supabase signIn with $supabaseDefaultAuthProvider failed: $exception")
        KMAuthSupabase.updateSupabaseUserResult(
            Result.failure(
                Exception("Supabase signIn with $supabaseDefaultAuthProvider failed: $exception")
            )
        )
        // The waiting caller receives the failure as a Result value rather than as a thrown exception.
        supabaseAuthManager.continuation?.resume(
            Result.failure(Exception("Supabase signIn with $supabaseDefaultAuthProvider failed: $exception"))
        )
        // This ends any session collection that is still running; when sessionJob is null there is
        // nothing to cancel.
        supabaseAuthManager.sessionJob?.cancel("SupabaseAuthManager Authentication failed exceptionHandler: $exception")
    }
}
