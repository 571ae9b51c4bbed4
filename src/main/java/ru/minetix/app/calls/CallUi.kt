package ru.minetix.app.calls

/** Снимок состояния звонка, наблюдаемый пользовательским интерфейсом. */
data class CallUi(
    val phase: CallPhase = CallPhase.IDLE,
    val peerId: String? = null,
    val title: String = "",
    val video: Boolean = false,
    val outgoing: Boolean = false,
    val connectedAt: Long = 0,
    /** Выключен ли микрофон. */
    val muted: Boolean = false,
    /** Включён ли громкий динамик. */
    val speaker: Boolean = false,
    /** Активен ли аудиовыход Bluetooth. */
    val bluetooth: Boolean = false,
    /** Доступно ли устройство Bluetooth. */
    val bluetoothAvailable: Boolean = false,
    /** Включена ли камера. */
    val cameraOn: Boolean = true,
    /** Есть ли удалённое видео. */
    val remoteVideo: Boolean = false,
    /** Необязательная строка статуса. */
    val status: String? = null,
)
