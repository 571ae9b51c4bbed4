/*
 * The phases CallManager moves a call through: IDLE, then OUTGOING or INCOMING, CONNECTING, ACTIVE,
 * ENDED (kept on screen for a moment) and back to IDLE.
 */
package ru.minetix.app.calls

enum class CallPhase { IDLE, OUTGOING, INCOMING, CONNECTING, ACTIVE, ENDED }
