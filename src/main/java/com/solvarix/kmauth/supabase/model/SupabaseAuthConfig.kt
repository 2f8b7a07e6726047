package com.solvarix.kmauth.supabase.model

/**
 * The credentials for one sign-in or sign-up; each provider reads only its own fields:
 * [SupabaseDefaultAuthProvider.EMAIL] email and password, [SupabaseDefaultAuthProvider.PHONE]
 * phone, password and channel, [SupabaseDefaultAuthProvider.ID_TOKEN] idToken, provider,
 * accessToken and nonce.
 */
data class SupabaseAuthConfig(
    val email: String = "",
    val password: String = "",
    val phone: String = "",
    val channel: PhoneConfirmationChannel = PhoneConfirmationChannel.SMS,
    val idToken: String = "",
    val provider: SupabaseOAuthProvider? = null,
    val accessToken: String? = null,
    val nonce: String? = null,
)
