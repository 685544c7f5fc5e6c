package com.welvinia.channelapp;

/**
 * Moves the player's playback to a cast device and back.
 */
interface ICastController {
    void setUpCasting(VideoPlayerActivity videoPlayerActivity);

    void release();

    void detach();

    boolean canCast();

    void onPlayerCreated();

    boolean wantsToBeCasting();

    void permitCasting(boolean castingPermitted);

    boolean isCasting();
}
