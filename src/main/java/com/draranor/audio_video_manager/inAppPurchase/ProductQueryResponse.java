package com.draranor.audio_video_manager.inAppPurchase;

/**
 * Where a product list came from, or why it is incomplete.
 */
public enum ProductQueryResponse {
    NOT_FETCHED,
    FETCHED_FROM_SERVER,
    FETCHED_FROM_LOCAL,
    NO_INTERNET_CONNECTION
}
