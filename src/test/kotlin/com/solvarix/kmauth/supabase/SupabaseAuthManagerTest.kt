/*
 * Tests SupabaseAuthManager end to end against an in-process StubAuthServer on a free loopback
 * port, which every test shares and which is stopped after all of them. Each test builds its own
 * manager, whose client keeps sessions in memory and records the redirect_to of each request. The
 * tests then sign up and in by email, phone and ID token and check the users returned. Failure
 * tests compare the caller's result with the shared KMAuthSupabase result. Lower-level tests set
 * the manager's continuation and sessionJob directly to drive the exception handlers and the
 * session collection on the manager's scope.
 */
package com.solvarix.kmauth.supabase

import com.solvarix.kmauth.supabase.model.PhoneConfirmationChannel
import com.solvarix.kmauth.supabase.model.SupabaseAuthConfig
import com.solvarix.kmauth.supabase.model.SupabaseDefaultAuthProvider.EMAIL
import com.solvarix.kmauth.supabase.model.SupabaseDefaultAuthProvider.ID_TOKEN
import com.solvarix.kmauth.supabase.model.SupabaseDefaultAuthProvider.PHONE
import com.solvarix.kmauth.supabase.model.SupabaseOAuthProvider
import com.solvarix.kmauth.supabase.model.SupabaseUser
import com.solvarix.kmauth.supabase.stubs.StubAuthServer
import io.github.jan.supabase.annotations.SupabaseInternal
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemorySessionManager
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Phone
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.createSupabaseClient
import io.ktor.client.plugins.api.createClientPlugin
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SupabaseAuthManagerTest {
    companion object {
        /**
         * Port 0 lets the system choose a free port, and server.url then reports the port actually
         * bound.
         */
        private val server = StubAuthServer(0)

        @JvmStatic
        @AfterAll
        fun stopServer() = server.stop()
    }

    /** The redirect_to of every request the manager's client sends. */
    private val redirects = CopyOnWriteArrayList<String?>()

    @OptIn(SupabaseInternal::class)
    private fun manager(redirectUrl: String? = null) = SupabaseAuthManager(
        createSupabaseClient(server.url, "test-key") {
            install(Auth) { sessionManager = MemorySessionManager() }
            httpConfig {
                // Appends one entry per request, which is null when the request has no redirect_to
                // parameter.
                install(createClientPlugin("redirects") { onRequest { request, _ -> redirects += request.url.parameters["redirect_to"] } })
            }
        },
        redirectUrl,
    )

    /**
     * A random address is never already registered on the shared server, where it would fail
     * sign-up with user_already_exists.
     */
    private fun email() = SupabaseAuthConfig(email = "${UUID.randomUUID()}@example.com", password = "secret-1")

    /**
     * The number changes with the clock on each call, so each call normally registers a new user;
     * the modulo keeps it to at most ten digits after +1.
     */
    private fun phone() = SupabaseAuthConfig(phone = "+1${System.nanoTime() % 10_000_000_000}", password = "secret-2")

    /**
     * Fails with a NullPointerException if the result is a success or has no message. The second
     * check reads whatever KMAuthSupabase holds now, so it needs no other publish in between.
     */
    private fun assertFailure(result: Result<SupabaseUser?>, message: String) {
        assertTrue(result.exceptionOrNull()!!.message!!.contains(message), "$result")
        // Observers of the shared user result see the same failure as the caller.
        assertEquals(result.exceptionOrNull()!!.message, KMAuthSupabase.supabaseUserResult.value!!.exceptionOrNull()!!.message)
    }

    @Test
    fun `signs up and in by email`() = runBlocking {
        val manager = manager()
        val config = email()
        // getOrThrow rethrows a failed result and !! rejects a null user, so either ends the test.
        val signedUp = manager.signUp(EMAIL, config).getOrThrow()!!
        assertEquals(config.email, signedUp.email)
        val signedIn = manager.signIn(EMAIL, config).getOrThrow()!!
        assertEquals(signedUp.id, signedIn.id)
        // The server issues a fresh random access token per session, so a sign-in that reused the
        // sign-up session would show up here.
        assertNotEquals(signedUp.accessToken, signedIn.accessToken)
    }

    @Test
    fun `signs up and in by phone`() = runBlocking {
        val manager = manager()
        val config = phone().copy(channel = PhoneConfirmationChannel.WHATSAPP)
        val signedUp = manager.signUp(PHONE, config).getOrThrow()!!
        assertEquals(config.phone, signedUp.phone)
        assertEquals(signedUp.id, manager.signIn(PHONE, config).getOrThrow()!!.id)
        // Also checks that the channel mapping keeps enum order, SMS then WHATSAPP.
        assertEquals(
            listOf(Phone.Channel.SMS, Phone.Channel.WHATSAPP),
            PhoneConfirmationChannel.entries.map(PhoneConfirmationChannel::toSupabaseChannel),
        )
    }

    @Test
    fun `signs in with an ID token, the same token and provider giving the same user`() = runBlocking {
        val manager = manager()
        // The server keys these users by provider and token, so a fresh UUID token gives a new
        // user.
        val config = SupabaseAuthConfig(idToken = UUID.randomUUID().toString(), provider = SupabaseOAuthProvider.APPLE, nonce = "n")
        val first = manager.signIn(ID_TOKEN, config).getOrThrow()!!
        assertEquals(first.id, manager.signIn(ID_TOKEN, config).getOrThrow()!!.id)
        // Same token under GOOGLE is a different key, so a different user id.
        assertNotEquals(first.id, manager.signIn(ID_TOKEN, config.copy(provider = SupabaseOAuthProvider.GOOGLE)).getOrThrow()!!.id)
        assertEquals(
            listOf("google", "apple", "azure", "facebook", "kakao"),
            SupabaseOAuthProvider.entries.map { it.toIdTokenProvider().name },
        )
    }

    @Test
    fun `refusals reach the caller and the shared user result`() = runBlocking {
        val manager = manager()
        val config = email()
        manager.signUp(EMAIL, config).getOrThrow()
        // A second sign-up with the same address gets a 422 user_already_exists from the server.
        assertFailure(manager.signUp(EMAIL, config), "user_already_exists")
        // Known address with a mismatched password gets a 400 invalid_credentials.
        assertFailure(manager.signIn(EMAIL, config.copy(password = "wrong")), "invalid_credentials")
        assertFailure(manager.signUp(ID_TOKEN, config), "ID_TOKEN provider does not support signUpWith")
    }

    @Test
    fun `session collection ends after the first authentication and redirect URL is passed on`() = runBlocking {
        val manager = manager(redirectUrl = "https://app.example/callback")
        val config = email()
        // Sign-up registers the address, then sign-in uses the same config; each must end its
        // session job before the next call.
        for (call in listOf(manager::signUp, manager::signIn)) {
            call(EMAIL, config).getOrThrow()
            // Polls every 10 ms; if sessionJob is still set after 5 seconds, withTimeout throws
            // and the test fails.
            withTimeout(5.seconds) { while (manager.sessionJob != null) delay(10) }
        }
        // Exactly two requests were sent, each carrying the manager's redirectUrl.
        assertEquals(listOf("https://app.example/callback", "https://app.example/callback"), redirects)
    }

    @Test
    fun `each exception handler publishes the failure, resumes the caller and cancels the session job`() {
        val manager = manager()
        val handlers = listOf(
            SupabaseAuthManagerDefaultSignInExceptionHandler(EMAIL, manager) to "signIn with EMAIL",
            SignUpExceptionHandler(PHONE, manager) to "signUp with PHONE",
            SupabaseAuthManagerSignInExceptionHandler(SupabaseOAuthProvider.KAKAO, manager) to "signIn with KAKAO",
        )
        for ((handler, name) in handlers) {
            var resumed: Result<SupabaseUser?>? = null
            // The outer getOrThrow unwraps resumeWith's own Result, leaving the
            // Result<SupabaseUser?> the handler resumed with; a fresh continuation and job per
            // handler keeps earlier iterations out.
            manager.continuation = Continuation(EmptyCoroutineContext) { resumed = it.getOrThrow() }
            val job = Job().also { manager.sessionJob = it }
            // Called directly, outside any coroutine; the expected message is "Supabase <name>
            // failed: " followed by the exception's toString.
            handler.handleException(EmptyCoroutineContext, IllegalStateException("boom"))
            assertFailure(resumed!!, "Supabase $name failed: java.lang.IllegalStateException: boom")
            assertTrue(job.isCancelled)
        }
    }

    @Test
    fun `a failure inside the session collection reaches the handler handed in`() = runBlocking {
        val manager = manager()
        val config = email()
        val flows: List<suspend (CoroutineExceptionHandler) -> Unit> = listOf(
            { manager.scope.signUpSupabase(EMAIL, manager, it, config) },
            { manager.scope.signInWithSupabase(EMAIL, manager, it, config) },
        )
        for (flow in flows) {
            // The collector's resume of a caller that is gone throws inside the collection; the
            // handler then resumes again with the failure.
            val resumed = CompletableDeferred<Result<SupabaseUser?>>()
            manager.continuation = Continuation(EmptyCoroutineContext) {
                // A success resume throws, standing for a caller that cannot be resumed; only the
                // later failure resume completes the deferred.
                if (it.getOrThrow().isSuccess) throw IllegalStateException("caller gone") else resumed.complete(it.getOrThrow())
            }
            // Run on the manager's scope, as its sign-in and sign-up do.
            manager.scope.launch { flow(SupabaseAuthManagerDefaultSignInExceptionHandler(EMAIL, manager)) }
            assertFailure(withTimeout(5.seconds) { resumed.await() }, "caller gone")
            // Each flow's session job must be cleared before the next flow starts.
            withTimeout(5.seconds) { while (manager.sessionJob != null) delay(10) }
        }
        assertNull(manager.sessionJob)
    }

    @OptIn(SupabaseInternal::class)
    @Test
    fun `a second call keeps its collector when the earlier one finishes cancelling after it is stored`() = runBlocking {
        val manager = manager()
        // A fresh token, so the server creates a new user for it.
        val idToken = SupabaseAuthConfig(idToken = UUID.randomUUID().toString(), provider = SupabaseOAuthProvider.GOOGLE)
        val flows: List<suspend () -> Unit> = listOf(
            { manager.scope.signUpSupabase(EMAIL, manager, SignUpExceptionHandler(EMAIL, manager), email()) },
            { manager.scope.signInWithSupabase(ID_TOKEN, manager, SupabaseAuthManagerDefaultSignInExceptionHandler(ID_TOKEN, manager), idToken) },
        )
        for (flow in flows) {
            // The session is cleared before the first collector starts, so it keeps waiting.
            manager.scope.launch { flow(); manager.supabaseClient.auth.setSessionStatus(SessionStatus.NotAuthenticated(false)) }.join()
            // Completed with the sessionJob value seen at the moment the caller is resumed.
            val stored = CompletableDeferred<Job?>()
            manager.continuation = Continuation(EmptyCoroutineContext) { stored.complete(manager.sessionJob) }
            manager.scope.launch { flow() }
            // The second collector resumes the caller while it runs, so its job is still stored.
            assertNotNull(withTimeout(5.seconds) { stored.await() })
        }
    }
}
