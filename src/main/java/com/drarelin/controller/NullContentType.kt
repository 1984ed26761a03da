/*
 * Content-type function that yields null for every item, whatever its value.
 */
package com.drarelin.controller

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
