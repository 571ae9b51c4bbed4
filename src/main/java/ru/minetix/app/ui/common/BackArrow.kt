/*
 * The back arrow icon of the top bars; it mirrors itself in right-to-left layouts.
 */
package ru.minetix.app.ui.common

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
fun BackArrow() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
}
