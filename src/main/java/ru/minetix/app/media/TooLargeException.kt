package ru.minetix.app.media

/** Файл больше разрешённого лимита. */
class TooLargeException(val limitMb: Int) : Exception("Файл больше $limitMb МБ")
