package ru.quatetro.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * RowScope receiver fits Row-based content slots, such as Button's.
 */
internal val startTimerLambda: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = { Text("Запустить таймер") }

/**
 * Top-level, so every caller shares one lambda instance.
 */
internal val cancelTimerLambda: @Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = { Text("Отменить таймер") }
