/*
 * Draws the schedule tab. A cropped full-screen background image sits under a column that holds a
 * bold title and a WebView filling the remaining space. The WebView loads the weekly mobile
 * schedule page. It uses ScheduleWebViewClient to restyle that page after loading, and its own
 * background is transparent, so the image shows through.
 */
package ru.quatetro.app.ui.screens

import android.webkit.WebView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import ru.quatetro.app.R
import ru.quatetro.app.ui.theme.TextWhite

@Composable
fun ScheduleScreen() {
    Box(modifier = Modifier.fillMaxSize()) {
        // The background image is decorative, so it has no content description.
        Image(
            painter = painterResource(R.drawable.bg_hov),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp)) {
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = "Расписание",
                modifier = Modifier.padding(horizontal = 16.dp),
                color = TextWhite,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The factory runs only when the view is first created, and there is no update lambda.
            // Recomposition therefore keeps the same WebView without reloading, but leaving and
            // re-entering the screen builds a new WebView and loads the page again.
            AndroidView(
                factory = { context ->
                    WebView(context).apply {
                        webViewClient = ScheduleWebViewClient()
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        // This works together with the injected CSS that makes the page body
                        // transparent. Both are needed for the background image to appear behind
                        // the table.
                        setBackgroundColor(android.graphics.Color.TRANSPARENT)
                        loadUrl("https://quatetro.ru/raspisanieweek/raspweek_mobile.html")
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}
