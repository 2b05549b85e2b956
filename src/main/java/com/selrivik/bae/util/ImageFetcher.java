package com.selrivik.bae.util;

/**
 * Placeholder for a network image fetcher. MainActivity declares a field of this type but never
 * creates one; images are loaded with Universal Image Loader.
 */
public class ImageFetcher {
}
