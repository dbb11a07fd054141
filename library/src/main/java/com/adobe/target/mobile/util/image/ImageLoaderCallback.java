package com.adobe.target.mobile.util.image;

/**
 * Result of {@link Storage#loadImage}, called on the main thread.
 */
public interface ImageLoaderCallback {
    void onSuccess();

    void onFailure();
}
