package com.soltabex

/**
 * Written field for field into the "soltabex" preferences after a successful login.
 */
data class LoginResult(val token: String, val email: String, val name: String)
