/*
 * A configuration block for Supabase email authentication: when invoked, it copies the email and
 * password from SupabaseAuthConfig onto Email.Config.
 */
package com.solvarix.kmauth.supabase

import com.solvarix.kmauth.supabase.model.SupabaseAuthConfig
import io.github.jan.supabase.auth.providers.builtin.Email

internal class SupabaseAuthManagerEmailConfigBlock(private val authConfig: SupabaseAuthConfig) :
    (Email.Config) -> Unit {
    override fun invoke(config: Email.Config) {
        config.email = authConfig.email
        config.password = authConfig.password
    }
}
