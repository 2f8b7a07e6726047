package com.solvarix.kmauth.supabase.model

/** The Supabase Auth providers that sign in and up with credentials the caller hands in. */
enum class SupabaseDefaultAuthProvider {
    EMAIL,
    /**
     * Sign-in only: signing up with ID_TOKEN returns a failure.
     */
    ID_TOKEN,
    PHONE,
}
