/*
 * Plain data holder pairing a category name with an integer count.
 */
package com.soltabex

data class Category(
    val name: String,
    val count: Int
)
