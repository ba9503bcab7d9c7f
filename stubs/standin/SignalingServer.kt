// Stand-in for the app's signaling servers, which can't be had: a small HTTPS server on loopback
// that answers what ServerListFetcher asks — HEAD / and GET /list/2?<anything> with the list of
// servers it knows. All servers in one JVM share one self-signed certificate for "localhost";
// trustServers() makes the JVM's default trust (and so a ktor/OkHttp client made after it) accept it.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import io.ktor.network.tls.certificates.buildKeyStore
import io.ktor.network.tls.certificates.trustStore
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Starts at once on 127.0.0.1 with an ephemeral port.
 * [knownServers]: the body of GET /list/2, one a line. [listStatus]: its status (200; 303 = "add me";
 * any other refuses). [delayMillis]: waited before each answer, to play a slow server.
 */
class SignalingServer @JvmOverloads constructor(
    private val knownServers: List<String> = emptyList(),
    private val listStatus: Int = 200,
    private val delayMillis: Long = 0,
) {
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** "localhost:<port>", as the app's server setting takes it. */
    val address: String get() = "localhost:${server.address.port}"

    init {
        server.httpsConfigurator = HttpsConfigurator(sslContext)
        server.createContext("/") { exchange -> answer(exchange) }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        Thread.sleep(delayMillis)
        val path = exchange.requestURI.path
        when {
            exchange.requestMethod == "HEAD" && path == "/" -> exchange.sendResponseHeaders(200, -1)
            exchange.requestMethod == "GET" && path == "/list/2" -> {
                val body = knownServers.joinToString("\n").toByteArray(Charsets.UTF_8)
                exchange.sendResponseHeaders(listStatus, if (body.isEmpty()) -1 else body.size.toLong())
                exchange.responseBody.write(body)
            }
            else -> exchange.sendResponseHeaders(404, -1)
        }
        exchange.close()
    }

    fun stop() {
        server.stop(0)
    }

    companion object {
        private const val PASSWORD = "changeit"

        private val keyStore: KeyStore by lazy {
            buildKeyStore {
                certificate("localhost") {
                    password = PASSWORD
                    domains = listOf("localhost")
                    ipAddresses = listOf(InetAddress.getLoopbackAddress())
                }
            }
        }

        private val sslContext: SSLContext by lazy {
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            keys.init(keyStore, PASSWORD.toCharArray())
            SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        }

        /**
         * Writes a truststore holding the servers' certificate and makes it the JVM's default trust
         * (javax.net.ssl.trustStore*), in place of the usual CA certificates. Clients then trust every
         * SignalingServer of this JVM, started before or after. Call it before the JVM's first request through any
         * ktor OkHttp client: the engine keeps one shared OkHttpClient whose trust is fixed at that request.
         */
        @JvmStatic
        fun trustServers() {
            val file = File.createTempFile("signaling-trust", ".p12")
            file.deleteOnExit()
            keyStore.trustStore(file, PASSWORD.toCharArray(), "PKCS12")
            System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        }
    }
}
