/*
 * Suspends while collecting the client's session status stream with SessionStatusCollector. It
 * passes the receiver scope, so an Authenticated status cancels that same scope and ends this
 * collection.
 */
package com.solvarix.kmauth.supabase

import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.collectSignUpSession(supabaseAuthManager: SupabaseAuthManager) {
    supabaseAuthManager.supabaseClient.auth.sessionStatus
        .collect(
            collector = SessionStatusCollector(
                supabaseAuthManager = supabaseAuthManager,
                scope = this,
            )
        )
}
