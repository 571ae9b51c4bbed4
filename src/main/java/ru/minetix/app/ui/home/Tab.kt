package ru.minetix.app.ui.home

import androidx.compose.ui.graphics.vector.ImageVector

/** A tab: a stable [key], a [title] and an [icon]. */
internal data class Tab(val key: String, val title: String, val icon: ImageVector)
