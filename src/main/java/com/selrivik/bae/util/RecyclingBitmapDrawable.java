package com.selrivik.bae.util;

import android.graphics.drawable.BitmapDrawable;

/**
 * BitmapDrawable kept in the screens' memory caches. A view may still show it after its cache
 * drops it, so its bitmap is left to the garbage collector rather than recycled.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {

    /**
     * Tells the drawable that a memory cache added (true) or removed (false) it.
     */
    public void setIsCached(boolean isCached) {
    }
}
