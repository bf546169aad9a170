package com.soltabex

/**
 * An error body of the service API, {"error": "..."}.
 */
data class ApiError(val error: String?)
