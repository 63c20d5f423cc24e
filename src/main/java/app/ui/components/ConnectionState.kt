package app.ui.components

/** The VPN connection as the screens show it. */
enum class ConnectionState { DISCONNECTED, CONNECTING, SWITCHING, CONNECTED, DISCONNECTING }
