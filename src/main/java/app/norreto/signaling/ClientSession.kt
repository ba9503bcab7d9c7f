package app.norreto.signaling

import app.norreto.MainService

// TODO(signaling)
class ClientSession(private val service: MainService) {
    fun reportFailure(key: String, throwable: Throwable) {
        service.reportError(key, throwable)
    }

    /**
     * Asks every server and returns the answering one with the lowest ping.
     */
    suspend fun connect(): String {
        throw ServerListException("TODO")
    }
}
