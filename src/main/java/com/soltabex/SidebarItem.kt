/*
 * Sidebar rows form a sealed hierarchy, so a when over SidebarItem can cover all three kinds.
 */
package com.soltabex

sealed class SidebarItem {
    /**
     * Toggling the mutable expanded flag changes this data class's equals and hashCode.
     */
    data class SectionHeader(val title: String, var expanded: Boolean = false, val isFirst: Boolean = false) : SidebarItem()
    data class Category(val name: String, val count: Int, val section: String) : SidebarItem()
    data class Special(val name: String, val count: Int) : SidebarItem()
}
