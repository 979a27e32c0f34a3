/*
 * Plain data for drawer entries; a top-level entry may hold sub-items and has none by default.
 */
package com.galvitec.app.adapters

data class DrawerMenuItem(
    val id: Int,
    val title: String,
    val icon: Int,
    val subItems: List<DrawerSubMenuItem> = emptyList()
)

data class DrawerSubMenuItem(
    val id: Int,
    val title: String,
    val icon: Int
)
