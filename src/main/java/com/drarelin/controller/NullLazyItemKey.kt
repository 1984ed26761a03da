/*
 * Key function that ignores its item and always returns null.
 */
package com.drarelin.controller

object NullLazyItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
