/*
 * Holds one mutable process-wide flag, false by default; @JvmField exposes it to Java as a plain
 * static field.
 */
package com.syvetix.bgdownloader

object LogConfig {
    @JvmField
    var detailActive = false
}
