package setup

/**
 * Session status that MainService sends to SetupActivity.
 */
enum class StreamState {
    ENDED,
    FAILED_CONNECTION,
    FAILED_TOKEN,
    STARTING,
    CONNECTED,
    STREAMING
}
