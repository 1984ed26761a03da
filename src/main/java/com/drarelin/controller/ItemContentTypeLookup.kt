/*
 * Wraps a per-item content-type function so it can be looked up by list index instead.
 */
package com.drarelin.controller

private class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int) = contentType(items[index])
}
