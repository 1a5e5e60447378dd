/*
 * Carries the version number, version name and two download URLs parsed from the remote version
 * JSON.
 */
package ru.quatetro.app.data

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val rustoreUrl: String,
)
