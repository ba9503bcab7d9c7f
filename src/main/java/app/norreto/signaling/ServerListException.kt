package app.norreto.signaling

class ServerListException(message: String) : Exception(message)
