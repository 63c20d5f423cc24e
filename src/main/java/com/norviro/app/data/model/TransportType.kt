package com.norviro.app.data.model

/**
 * Supported transport (network) types.
 * @property wire The lowercase name of the transport.
 */
enum class TransportType(val wire: String) {
    TCP("tcp"),
    WS("ws"),
    GRPC("grpc"),
    HTTP("http"),
    H2("h2"),
    KCP("kcp"),
    QUIC("quic"),
    HTTPUPGRADE("httpupgrade"),
    /**
     * fromWire maps every wire value back to its own constant, so wire round-trips unchanged.
     */
    XHTTP("xhttp");

    /**
     * Input is lowercased but not trimmed, so " ws" falls to TCP; null, empty and unknown values
     * all become TCP.
     */
    companion object {
        /**
         * Lenient mapping that accepts URI-share spellings such as
         * "websocket", "splithttp" or "mkcp" and falls back to TCP for
         * anything unrecognized.
         */
        fun fromWire(value: String?): TransportType = when (value?.lowercase()) {
            "ws", "websocket" -> WS
            "grpc", "gun" -> GRPC
            "http" -> HTTP
            "h2" -> H2
            "kcp", "mkcp" -> KCP
            "quic" -> QUIC
            "httpupgrade" -> HTTPUPGRADE
            "xhttp", "splithttp" -> XHTTP
            "tcp", "", "raw" -> TCP
            else -> TCP
        }
    }
}
