/*
 * Three slot states as string constants, each valued as its own name.
 */
package com.zendario.studio.core.model

// Slot status values
object SlotStatus {
    const val ACTIVE = "ACTIVE"
    const val COOLDOWN = "COOLDOWN"
    const val INVALID = "INVALID"
}
