/*
 * Describes one permission: its name, a description, and the minimum SDK level at which it
 * applies.
 */
package com.synero.core

data class PermissionRequired(
    val permission: String,
    val desc: String,
    val minApi: Int = 0,
)
