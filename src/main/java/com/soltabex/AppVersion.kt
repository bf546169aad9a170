/*
 * Plain data holder pairing a version name and code with a download URL.
 */
package com.soltabex

data class AppVersion(
    val version_name: String,
    val version_code: Int,
    val download_url: String
)
