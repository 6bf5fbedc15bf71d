/*
 * Signals an inactive scope, and the message names the entity's source URL when one is given.
 */
package com.syvetix.bgdownloader

class FgsDownloaderInactiveException(src: String? = null)
    : FgsDownloaderException(if (src != null) "Scope is not active at entity - $src" else "Scope is not active")
