package ru.minetix.app.net

/**
 * Ошибка ответа сервера: HTTP-статус, код ошибки и дополнительные поля
 * (задержка повтора, оставшиеся попытки, списки расходящихся устройств).
 */
class ApiException(
    val status: Int,
    val code: String,
    override val message: String,
    val retryAfter: Int? = null,
    val attemptsLeft: Int? = null,
    val missingDevices: List<Int> = emptyList(),
    val extraDevices: List<Int> = emptyList(),
    val staleDevices: List<Int> = emptyList(),
) : Exception(message)
