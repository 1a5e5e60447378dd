/*
 * Two fixed Russian labels, for starting and for cancelling a timer, kept as reusable button
 * content.
 */
package ru.quatetro.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver matches a Material 3 button's content slot, so it can be passed directly.
 */
internal val startTimerButtonContent: @Composable (RowScope.() -> Unit) = { Text("Запустить таймер") }

internal val cancelTimerButtonContent: @Composable (RowScope.() -> Unit) = { Text("Отменить таймер") }
