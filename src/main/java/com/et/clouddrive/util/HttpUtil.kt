/*
 * Posts JSON bodies through one HttpClient that every call shares, and returns the response text.
 * postGetList sends the token as a Bearer Authorization header, while postGetToken posts with
 * Content-Type alone.
 */
package com.et.clouddrive.util

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object HttpUtil {
    private val logger: Logger = LoggerFactory.getLogger(HttpUtil::class.java)
    private val client: HttpClient = HttpClient.newHttpClient()

    fun postGetList(url: String, body: String, token: String): String? =
        post(url, body, "Authorization", "Bearer $token")

    fun postGetToken(url: String, body: String): String? = post(url, body)

    // the answer's body whatever its status; null when no answer comes
    private fun post(url: String, body: String, vararg headers: String): String? = try {
        // headers takes alternating names and values, so the vararg must have even length, for
        // example "Authorization" then "Bearer <token>"; an odd count makes the builder throw
        // IllegalArgumentException.
        val request = HttpRequest.newBuilder(URI.create(url)).headers("Content-Type", "application/json", *headers)
            .POST(HttpRequest.BodyPublishers.ofString(body)).build()
        // Only IOException is caught, so an interrupted send or a malformed url still throws to
        // the caller.
        client.send(request, HttpResponse.BodyHandlers.ofString()).body()
    } catch (e: IOException) {
        logger.warn("no answer from $url: $e")
        null
    }
}
