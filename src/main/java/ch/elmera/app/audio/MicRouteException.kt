package ch.elmera.app.audio

/** Android nimmt ein anderes Mikrofon als das gewaehlte. */
class MicRouteException : IllegalStateException(MicChoice.ROUTE_MESSAGE)
