package com.synero.debug

/**
 * data class chứa thông tin về mỗi tin nhắn,
 * bao gồm nội dung và thời gian hiển thị.
 */
data class DebugMessage(
    val text: String,
    val durationMs: Long // Thời gian hiển thị tính bằng mili giây
)
