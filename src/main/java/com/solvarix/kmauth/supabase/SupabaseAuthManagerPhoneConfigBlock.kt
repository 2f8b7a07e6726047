/*
 * A configuration block for Supabase phone authentication: when invoked, it copies the phone and
 * password from SupabaseAuthConfig and converts the configured channel with
 * PhoneConfirmationChannel.toSupabaseChannel.
 */
package com.solvarix.kmauth.supabase

import com.solvarix.kmauth.supabase.model.PhoneConfirmationChannel
import com.solvarix.kmauth.supabase.model.SupabaseAuthConfig
import io.github.jan.supabase.auth.providers.builtin.Phone

internal class SupabaseAuthManagerPhoneConfigBlock(private val authConfig: SupabaseAuthConfig) :
    (Phone.Config) -> Unit {
    override fun invoke(config: Phone.Config) {
        config.phone = authConfig.phone
        config.password = authConfig.password
        config.channel = PhoneConfirmationChannel.toSupabaseChannel(authConfig.channel)
    }
}
