/*
 * Stand-in for the Supabase Auth server, for this module's tests and README example only; it is
 * not a rebuild of the real service. On the JDK's own HTTP server it answers just what supabase-kt
 * sends for sign-up and sign-in by email, by phone and with an ID token, keeps users in memory and
 * gives every session a new random access token (not a JWT). ID tokens are not verified.
 */
package com.solvarix.kmauth.supabase.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Listens on [port] of this machine's loopback address; 0 takes a free port. */
class StubAuthServer(port: Int = 0) {
    private class User(val id: String, val email: String?, val phone: String?, val password: String?)

    private val users = mutableListOf<User>()
    private val idTokenUsers = mutableMapOf<String, User>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url get() = "http://localhost:${server.address.port}"

    init {
        server.createContext("/auth/v1/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    /**
     * No header is read, so any API key is accepted; the hosted Supabase API refuses requests
     * without a valid apikey header.
     */
    private fun answer(exchange: HttpExchange) {
        val body = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" }).jsonObject
        fun field(name: String) = body[name]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() }
        val grantType = exchange.requestURI.query?.split("&")?.firstOrNull { it.startsWith("grant_type=") }?.substringAfter("=")
        val email = field("email")
        val phone = field("phone")
        val password = field("password")
        fun registered() = users.firstOrNull { (email != null && it.email == email) || (phone != null && it.phone == phone) }
        val path = exchange.requestURI.path
        val (status, json) = synchronized(this) {
            when {
                path == "/auth/v1/signup" -> when {
                    (email == null && phone == null) || password == null ->
                        error(422, "validation_failed", "Signup requires an email or phone and a password")
                    registered() != null ->
                        error(422, "user_already_exists", "User already registered")
                    else -> 200 to session(User(UUID.randomUUID().toString(), email, phone, password).also { users += it })
                }
                path == "/auth/v1/token" && grantType == "password" ->
                    registered()?.takeIf { password != null && it.password == password }
                        ?.let { 200 to session(it) }
                        ?: error(400, "invalid_credentials", "Invalid login credentials")
                path == "/auth/v1/token" && grantType == "id_token" -> {
                    val provider = field("provider")
                    val idToken = field("id_token")
                    if (provider == null || idToken == null) {
                        error(400, "validation_failed", "provider and id_token are required")
                    } else {
                        200 to session(idTokenUsers.getOrPut("$provider:$idToken") { User(UUID.randomUUID().toString(), null, null, null) })
                    }
                }
                else -> error(404, "not_found", "$path is not served by the stand-in")
            }
        }
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** Supabase Auth's error form, which supabase-kt turns into an AuthRestException. */
    private fun error(status: Int, code: String, message: String) = status to buildJsonObject {
        put("code", status)
        put("error_code", code)
        put("msg", message)
    }

    private fun session(user: User): JsonObject = buildJsonObject {
        put("access_token", UUID.randomUUID().toString())
        put("token_type", "bearer")
        put("expires_in", 3600)
        put("refresh_token", UUID.randomUUID().toString())
        put("user", buildJsonObject {
            put("id", user.id)
            put("aud", "authenticated")
            put("role", "authenticated")
            put("email", user.email)
            put("phone", user.phone)
        })
    }
}

/** Starts the stand-in on the port given as the first argument, by default 54321, until stopped. */
fun main(args: Array<String>) {
    val server = StubAuthServer(args.firstOrNull()?.toInt() ?: 54321)
    println("Stand-in Supabase Auth server listening on ${server.url}")
}
