package com.soltabex

object Config {
    /**
     * Root address of the service API, written without a trailing slash.
     */
    const val API_BASE = "https://api.tvservice.example"
}
