/*
 * Four constants, INFO, SUCCESS, WARNING and ERROR, with no extra data attached.
 */
package com.drarelin.controller

enum class UiMessageTone { INFO, SUCCESS, WARNING, ERROR }
