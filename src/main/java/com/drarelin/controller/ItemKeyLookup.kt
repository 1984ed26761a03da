/*
 * Wraps a per-item key function so list keys can be looked up by index.
 */
package com.drarelin.controller

private class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
