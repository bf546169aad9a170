package com.soltabex

/**
 * allUrls falls back to listOf(url) only when urls is null. An empty urls list stays empty.
 */
data class Channel(
    val channel_id: Int?,
    val name: String,
    val group_title: String?,
    val logo: String?,
    val country_code: String?,
    val url: String,                    // primary / first URL
    val urls: List<String>? = null      // all URLs when multiple exist; null = single URL
) {
    /** Convenience: get the category/group */
    val category: String? get() = group_title

    /** All playable URLs for this channel */
    val allUrls: List<String> get() = urls ?: listOf(url)
}
