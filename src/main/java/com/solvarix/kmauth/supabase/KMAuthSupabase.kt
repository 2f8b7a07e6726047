package com.solvarix.kmauth.supabase

import com.solvarix.kmauth.supabase.model.SupabaseUser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The user result shared by every [SupabaseAuthManager], so observers that did not start a
 * sign-in or sign-up still see its failure. Null until a result is published.
 */
object KMAuthSupabase {
    /**
     * One value per process: each result from any manager replaces the last, so a slow collector
     * may miss some.
     */
    private val _supabaseUserResult = MutableStateFlow<Result<SupabaseUser?>?>(null)
    val supabaseUserResult: StateFlow<Result<SupabaseUser?>?> = _supabaseUserResult.asStateFlow()

    internal fun updateSupabaseUserResult(result: Result<SupabaseUser?>) {
        _supabaseUserResult.value = result
    }
}
