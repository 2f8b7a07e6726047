package com.solvarix.kmauth.supabase.model

import io.github.jan.supabase.auth.providers.Apple
import io.github.jan.supabase.auth.providers.Azure
import io.github.jan.supabase.auth.providers.Facebook
import io.github.jan.supabase.auth.providers.Google
import io.github.jan.supabase.auth.providers.IDTokenProvider
import io.github.jan.supabase.auth.providers.Kakao

/** The OAuth providers whose ID tokens Supabase Auth exchanges for a session. */
enum class SupabaseOAuthProvider {
    GOOGLE,
    APPLE,
    AZURE,
    FACEBOOK,
    KAKAO;

    /** The supabase-kt provider that an ID token issued by this provider is sent as. */
    fun toIdTokenProvider(): IDTokenProvider = when (this) {
        GOOGLE -> Google
        APPLE -> Apple
        AZURE -> Azure
        FACEBOOK -> Facebook
        KAKAO -> Kakao
    }
}
