/*
 * One command entry: description, name, sample data, group and order.
 */
package com.synero.command

data class CmdData(
    val desc: String,
    val cmd: String,
    val sample: String,
    val group: String,
    val order: Int
)
