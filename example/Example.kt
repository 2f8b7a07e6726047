// Example of a library caller: signs up and in against the Supabase Auth at the URL given as the
// first argument, by default the stand-in server's default port on this machine.
package com.solvarix.kmauth.supabase.example

import com.solvarix.kmauth.supabase.SupabaseAuthManager
import com.solvarix.kmauth.supabase.model.PhoneConfirmationChannel
import com.solvarix.kmauth.supabase.model.SupabaseAuthConfig
import com.solvarix.kmauth.supabase.model.SupabaseDefaultAuthProvider
import com.solvarix.kmauth.supabase.model.SupabaseOAuthProvider
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemorySessionManager
import io.github.jan.supabase.createSupabaseClient
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {
    val client = createSupabaseClient(args.firstOrNull() ?: "http://localhost:54321", "example-anon-key") {
        // Sessions stay in memory, so every run starts signed out.
        install(Auth) { sessionManager = MemorySessionManager() }
    }
    val manager = SupabaseAuthManager(client)
    // A new address and number each run, since the server keeps the users of earlier runs.
    val run = System.currentTimeMillis() % 1_000_000_000
    val email = SupabaseAuthConfig(email = "ada$run@example.com", password = "correct horse")
    // run has at most nine digits, so a run of 123456789 gives the number +1123456789; the same
    // value comes back every billion milliseconds, about 11.6 days.
    val phone = SupabaseAuthConfig(phone = "+1$run", password = "battery staple", channel = PhoneConfirmationChannel.WHATSAPP)
    val idToken = SupabaseAuthConfig(idToken = "google-id-token-$run", provider = SupabaseOAuthProvider.GOOGLE)
    runBlocking {
        println("Sign up by email: ${manager.signUp(SupabaseDefaultAuthProvider.EMAIL, email)}")
        println("Sign in by email: ${manager.signIn(SupabaseDefaultAuthProvider.EMAIL, email)}")
        // A refused sign-in comes back as a failed Result and is printed like the others.
        println("Sign in with a wrong password: ${manager.signIn(SupabaseDefaultAuthProvider.EMAIL, email.copy(password = "wrong"))}")
        println("Sign up by phone: ${manager.signUp(SupabaseDefaultAuthProvider.PHONE, phone)}")
        println("Sign in by phone: ${manager.signIn(SupabaseDefaultAuthProvider.PHONE, phone)}")
        println("Sign in with an ID token: ${manager.signIn(SupabaseDefaultAuthProvider.ID_TOKEN, idToken)}")
    }
    // The exit status is 0 even when a call failed, as failures only show in the printed results.
    exitProcess(0)
}
