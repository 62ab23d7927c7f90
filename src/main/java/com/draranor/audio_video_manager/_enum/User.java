package com.draranor.audio_video_manager._enum;

/**
 * The current user's tier. It starts as FREE, so a screen opened before the tier is loaded still
 * compares against a value and a purchase can upgrade it.
 */
public class User {

    public static Type type = Type.FREE;

    public enum Type {
        FREE, SUBSCRIBED
    }

    private User() {
    }
}
