/*
 * Phases of a controller connection, including a separate error state.
 */
package com.drarelin.controller

enum class ConnectionState {
    DISCONNECTED,
    SCANNING,
    CONNECTING,
    CONNECTED,
    ERROR
}
