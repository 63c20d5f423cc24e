package app.ui.components

/** The VPN connection as the screens show it (also imported as app.ui.connection.ConnectionState). */
enum class ConnectionState { DISCONNECTED, CONNECTING, SWITCHING, CONNECTED, DISCONNECTING }
