/*
 * Immutable named run holding its creation text and its list of LogSample entries.
 */
package com.drarelin.controller

data class SavedRun(
    val name: String,
    val created: String,
    val samples: List<LogSample>
)
