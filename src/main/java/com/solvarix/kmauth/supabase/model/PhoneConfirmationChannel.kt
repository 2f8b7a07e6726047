package com.solvarix.kmauth.supabase.model

import io.github.jan.supabase.auth.providers.builtin.Phone

/** The channel that Supabase Auth sends a phone confirmation through. */
enum class PhoneConfirmationChannel {
    SMS,
    WHATSAPP;

    companion object {
        /**
         * With no else branch, a new entry will not compile until mapped here.
         */
        fun toSupabaseChannel(channel: PhoneConfirmationChannel): Phone.Channel = when (channel) {
            SMS -> Phone.Channel.SMS
            WHATSAPP -> Phone.Channel.WHATSAPP
        }
    }
}
