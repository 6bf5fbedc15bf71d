/*
 * Maps game files to content URIs that can be shared.
 */
package com.fenvitix.friend;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Gives TikTok content URIs for the videos that the game shares (paths in
 * res/xml/tiktok_share_paths.xml).
 */
public class TikTokFileProvider extends FileProvider {
    public static Uri getUriFromFile(Context context, File file) {
        // The authority must match the provider's authority in the manifest, or
        // FileProvider.getUriForFile throws IllegalArgumentException.
        return getUriForFile(context, context.getPackageName() + ".tiktokfileprovider", file);
    }
}
