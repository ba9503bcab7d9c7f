/*
 * Probes one server and merges its server list into shared maps. A HEAD request goes out first,
 * then a timed GET of the list. The elapsed milliseconds become that server's ping. Each listed
 * name not yet in serverPings is added with a null ping and clears ipv6Support. On any failure the
 * server's ping is set to maxPing instead. Map updates lock on the session object.
 */
package app.norreto.signaling

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import kotlin.jvm.internal.Ref
import kotlin.system.measureTimeMillis

suspend fun ServerListFetcher(
    server: String,
    httpClient: HttpClient,
    store: ClientSession,
    servers: MutableSet<String>,
    serverPings: MutableMap<String, Int?>,
    ipv6Support: Ref.BooleanRef,
    maxPing: Int
) {
    try {
        // Initial request to the server; its response is not used
        httpClient.request {
            url("https://$server")
            method = HttpMethod.Head
        }

        var body = ""

        // The timing covers the GET and the body read, so a 140 ms round trip is stored as 140.
        val pingTime = measureTimeMillis {
            val response = httpClient.request {
                // The random query suffix and the no-cache header keep a cached list from being
                // returned.
                url("https://$server/list/2?" + Math.random())
                header("Cache-Control", "no-cache")
            }
            // A 303 marks the server in servers, yet its body is still read and merged.
            if (response.status.value == 303) {
                servers.add(server)
            } else if (response.status.value != 200) {
                throw ServerListException("Cannot read list of servers")
            }
            body = response.bodyAsText(Charsets.UTF_8)
        }
        synchronized(store) {
            serverPings[server] = pingTime.toInt()
            for (str in body.split("\n")) {
                if (!serverPings.containsKey(str)) {
                    ipv6Support.element = false
                    serverPings[str] = null
                }
            }
        }
    } catch (e: Throwable) {
        e.printStackTrace()
        synchronized(store) {
            serverPings[server] = maxPing
        }
    }
}
