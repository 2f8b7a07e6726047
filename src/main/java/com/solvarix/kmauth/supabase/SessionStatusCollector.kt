/*
 * Turns the Supabase session status stream into a one-shot sign-in or sign-up result. Each status
 * is logged. The first Authenticated status hands the user to the caller waiting on the manager's
 * continuation, then cancels the collecting scope so that collection ends.
 */
package com.solvarix.kmauth.supabase

import co.touchlab.kermit.Logger
import com.solvarix.kmauth.supabase.model.toSupabaseUser
import io.github.jan.supabase.auth.status.SessionStatus
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector

internal class SessionStatusCollector(
    private val supabaseAuthManager: SupabaseAuthManager,
    private val scope: CoroutineScope,
) : FlowCollector<SessionStatus> {
    /**
     * Only Authenticated completes sign-in or sign-up; Initializing and every other status are
     * logged and collection goes on.
     */
    override suspend fun emit(value: SessionStatus) {
        Logger.withTag("SupabaseAuthManager").i("sessionStatus: $value")
        when (value) {
            is SessionStatus.Initializing -> Logger.i("Initializing")
            is SessionStatus.Authenticated -> {
                Logger.i("Authenticated")
                // This is null when the session has no user, and the caller then gets a success
                // holding null; otherwise the session's access token is copied into the user.
                val user =
                    value.session.user?.toSupabaseUser()
                        ?.copy(accessToken = value.session.accessToken)
                supabaseAuthManager.continuation?.resume(Result.success(user))
                scope.cancel("Registration completed")
            }

            else -> Logger.i("SupabaseAuthManager sessionStatus: $value")
        }
    }
}
