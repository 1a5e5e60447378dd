/*
 * Injects a stylesheet and click handlers into each page that finishes loading in the schedule
 * WebView. The script styles table headers, the even-row and odd-row rows, and the buttons with
 * class baton. It marks the button with id d1 as selected with larger, coloured inline styles.
 * Clicking any baton moves the selected class to that button and resets the inline size and colour
 * of every other button except d1, so d1 keeps its highlight even when it is not selected.
 */
package ru.quatetro.app.ui.screens

import android.webkit.WebView
import android.webkit.WebViewClient

// После загрузки подгоняет стили страницы расписания под прозрачный тёмный фон
class ScheduleWebViewClient : WebViewClient() {

    /**
     * This runs after every finished load in this WebView, including links followed inside it,
     * because the client leaves URL loading to the WebView.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        // Inside the Kotlin raw string the backslash before each newline reaches JavaScript
        // unchanged, where it acts as a line continuation, so the CSS becomes one string literal.
        // The function wrapper keeps its variables out of the page's globals, and the null
        // callback discards the result.
        view?.evaluateJavascript("""
(function() {
    /* CSS */
    var style = document.createElement('style');
    style.textContent = '\
        body { background: transparent !important; color: #ffffff !important; font-family: sans-serif; display: flex; flex-direction: column; align-items: center; }\
        * { box-sizing: border-box; }\
        table { width: 100%; border-collapse: collapse; }\
        th { color: #ffffff !important; background: rgba(9,32,51,0.95) !important; padding: 6px; font-size: 11px; font-weight: bold; text-align: left; }\
        td { color: #ffffff !important; background: transparent !important; padding: 4px 6px; font-size: 11px; }\
        tr.even-row td { background: rgba(17,21,24,0.67) !important; }\
        tr.odd-row td { background: rgba(51,51,51,0.75) !important; }\
        .baton { background: transparent !important; border: 1px solid rgba(255,255,255,0.4) !important; color: #ffffff !important; padding: 6px 12px; border-radius: 8px; font-size: 13px; margin: 3px; }\
        .baton.selected { font-weight: bold !important; border-color: #B900FD !important; }\
    ';
    document.head.appendChild(style);

    /* Сегодняшняя дата — шрифт крупнее, цвет фиолетовый */
    var todayBtn = document.getElementById("d1");
    if (todayBtn) {
        todayBtn.style.fontSize = "15px";
        todayBtn.style.color = "#B900FD";
        todayBtn.classList.add("selected");
    }

    /* При клике — снимаем selected со всех, вешаем на нажатую */
    document.querySelectorAll(".baton").forEach(function(btn) {
        btn.addEventListener("click", function() {
            document.querySelectorAll(".baton").forEach(function(b) {
                b.classList.remove("selected");
                if (b.id !== "d1") {
                    b.style.fontSize = "13px";
                    b.style.color = "#ffffff";
                }
            });
            btn.classList.add("selected");
        });
    });
})();
""".trimIndent(), null)
    }
}
