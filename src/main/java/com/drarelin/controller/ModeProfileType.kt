/*
 * Names the three profile kinds a ModeProfileRecord can carry.
 */
package com.drarelin.controller

enum class ModeProfileType { LAUNCH, NLS, METH }
