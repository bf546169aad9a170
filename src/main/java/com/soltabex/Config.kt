package com.soltabex

object Config {
    /**
     * Root address of the service API, written without a trailing slash. The system property
     * soltabex.api_base points it elsewhere, e.g. at the stand-in server in stubs/.
     */
    val API_BASE: String = System.getProperty("soltabex.api_base", "https://api.tvservice.example")
}
