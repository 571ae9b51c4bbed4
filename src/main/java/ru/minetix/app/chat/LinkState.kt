package ru.minetix.app.chat

/** Состояние соединения беседы. */
enum class LinkState {
    /** Соединения с адресатом нет. */
    Offline,

    /** Соединение устанавливается. */
    Connecting,

    /** Соединение с адресатом установлено. */
    Online,
}
