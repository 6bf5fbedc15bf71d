/*
 * Exposes report as a function value with its five-parameter signature.
 */
package com.syvetix.bgdownloader

private fun Downloader.reportAdapter() : (Long,Long,String,Boolean,Boolean) -> Unit
{
    return this::report
}
