/*
 * Lists the five states a Meth licence can be in.
 */
package com.drarelin.controller

enum class MethLicenceState { UNKNOWN, LOCKED, INSTALLING, ACTIVE, ERROR }
