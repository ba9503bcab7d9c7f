package app.norreto.signaling

import app.norreto.MainService
import app.norreto.R
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import util.ViewHost
import kotlin.jvm.internal.Ref

class ClientSession(private val service: MainService) {
    val httpClient = HttpClient(OkHttp)
    val servers = mutableSetOf<String>()
    val serverPings = mutableMapOf<String, Int?>()
    val ipv6Support = Ref.BooleanRef().apply { element = true }
    val maxPing = 5000

    fun reportFailure(key: String, throwable: Throwable) {
        service.reportError(key, throwable)
    }

    /**
     * Asks every server of the "servers" setting (comma-separated) at once and returns the answering
     * one with the lowest ping; a failed server gets maxPing and counts as not answering.
     */
    suspend fun connect(): String {
        val asked = (ViewHost.getPreferences(service).getString("servers", null)
            ?: service.getString(R.string.servers)).split(",")
        coroutineScope {
            for (server in asked) {
                launch {
                    FailureReporter(this, {
                        ServerListFetcher(server, httpClient, this@ClientSession, servers, serverPings, ipv6Support, maxPing)
                    }, this@ClientSession, "server_list")
                }
            }
        }
        synchronized(this) {
            return asked.filter { (serverPings[it] ?: maxPing) < maxPing }.minByOrNull { serverPings[it]!! }
                ?: throw ServerListException("No server answered")
        }
    }
}
