package com.syvetix.bgdownloader

import androidx.core.content.FileProvider

/**
 * FileProvider implementation for Log export functionality.
 * This class extends FileProvider to provide secure file access for sharing log files.
 * It is used internally by [Log.exportLog] and should not be used directly.
 *
 * The provider is configured in the AndroidManifest.xml with the authority
 * "${PACKAGE_NAME}.logprovider".
 *
 * @see Log.exportLog
 */
class LogProvider : FileProvider()
