/*
 * Holds the memory cache size that screens read to size their own LruCache. The constructor stores
 * nothing, and setMemCacheSizePercent is the only code that sets memCacheSize, so the size stays 0
 * until it is called.
 */
package com.selrivik.bae.util;

import android.content.Context;

/**
 * Bitmap cache settings. The screens keep their own LruCache and take its size from
 * ImageCacheParams.
 */
public class ImageCache {

    /**
     * Cache settings, with the memory cache size in kilobytes.
     */
    public static class ImageCacheParams {
        public int memCacheSize;

        /**
         * diskCacheDirectoryName names the folder of a disk cache; only the memory size is used.
         */
        public ImageCacheParams(Context context, String diskCacheDirectoryName) {
        }

        /**
         * Sets the memory cache size to a share of the app's maximum memory, in kilobytes.
         * The share must lie between 0.01 and 0.8.
         */
        public void setMemCacheSizePercent(float percent) {
            if (percent < 0.01f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
                        + "between 0.01 and 0.8 (inclusive)");
            }
            // The heap limit in bytes times the share, divided by 1024 and rounded, gives
            // kilobytes: a share of 0.25 of a 268435456-byte heap gives 65536.
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }
}
