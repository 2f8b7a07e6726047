package com.solvarix.kmauth.supabase.model

import io.github.jan.supabase.auth.user.UserInfo

/** A signed-in Supabase user, with the access token of the session that signed it in. */
data class SupabaseUser(
    val id: String,
    val email: String?,
    val phone: String?,
    val accessToken: String? = null,
)

/**
 * accessToken is left null; the session collector copies in the session's token.
 */
internal fun UserInfo.toSupabaseUser() = SupabaseUser(id = id, email = email, phone = phone)
