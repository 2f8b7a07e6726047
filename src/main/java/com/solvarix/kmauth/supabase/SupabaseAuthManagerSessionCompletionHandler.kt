package com.solvarix.kmauth.supabase

import co.touchlab.kermit.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

internal class SupabaseAuthManagerSessionCompletionHandler(private val supabaseAuthManager: SupabaseAuthManager, private val job: Job) :
    (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // A null cause means the collection finished normally and not through cancellation or
        // failure.
        Logger.withTag("SupabaseAuthManager").d("Session collection completed: ${cause?.message ?: "Completed"}")
        if (cause is CancellationException) {
            Logger.withTag("SupabaseAuthManager").d("Session collection was cancelled: ${cause.message}")
        }
        // Clearing the job marks that no session collection is running, so cancel calls through
        // sessionJob do nothing afterwards; a job that a later call stored stays.
        if (supabaseAuthManager.sessionJob === job) supabaseAuthManager.sessionJob = null
    }
}
