package app.errors

/**
 * Receives failures of background work, tagged with the part that failed.
 */
interface ErrorCallback {
    fun reportError(tag: String, throwable: Throwable)
}
