/*
 * Supplies the fixed text for the update banner's two download buttons as composable row content.
 */
package ru.quatetro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Содержимое кнопок баннера обновления
internal object UpdateBannerButtons {
    val apkButtonContent: @Composable RowScope.() -> Unit = {
        Text("Скачать APK")
    }

    val ruStoreButtonContent: @Composable RowScope.() -> Unit = {
        Text("Скачать с RuStore")
    }
}
