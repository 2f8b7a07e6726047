/*
 * Turns a failed sign-up coroutine into a reported failure. It logs the error, publishes it as the
 * Supabase user result, resumes the manager's waiting continuation with the same failure and
 * cancels the manager's session job. As a context element under the CoroutineExceptionHandler key,
 * the coroutine machinery calls it, not the code that launched the work.
 */
package com.solvarix.kmauth.supabase

import co.touchlab.kermit.Logger
import com.solvarix.kmauth.supabase.model.SupabaseDefaultAuthProvider
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.cancel

/**
 * Exception handler for sign-up coroutines: logs the failure, reports it as the user result
 * and to the pending [SupabaseAuthManager.continuation], and cancels the session job.
 */
class SignUpExceptionHandler(
    private val provider: SupabaseDefaultAuthProvider,
    private val manager: SupabaseAuthManager,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Logger.withTag("SupabaseAuthManager").e("Supabase signUp with $provider failed: $exception")
        KMAuthSupabase.updateSupabaseUserResult(
            Result.failure(
                Exception(
                    "Supabase signUp with $provider failed: $exception"
                )
            )
        )
        // A null continuation means nobody is waiting, so only the shared user result carries the
        // error.
        manager.continuation?.resume(
            Result.failure(
                Exception(
                    "Supabase signUp with $provider failed: $exception"
                )
            )
        )
        manager.sessionJob?.cancel("SupabaseAuthManager Registration failed exceptionHandler: $exception")
    }
}
