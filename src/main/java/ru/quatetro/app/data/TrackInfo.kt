/*
 * Describes the current track. A no-argument TrackInfo() gives placeholder title and artist text,
 * empty metadata, viewers "0" and both flags false.
 */
package ru.quatetro.app.data

data class TrackInfo(
    val title:           String  = "Радио Фантастики",
    val artist:          String  = "Прямой эфир",
    val album:           String  = "",
    val lyric:           String  = "",
    val info:            String  = "",
    val year:            String  = "",
    val pics:            String  = "",
    val coverUrl:        String  = "",
    val linkBuy:         String  = "",
    val linkWeb:         String  = "",
    val viewers:         String  = "0",
    val viewersFromPhp:  Boolean = false,
    val isError:         Boolean = false,
)
