package ru.minetix.core.designsystem

/** Выбор темы: следовать системе, либо зафиксированная. */
enum class ThemeChoice { System, Dark, Light }
