package signaling

/**
 * The connection to the viewer could not be made.
 */
class PeerConnectionException(message: String) : Exception(message)
