package com.welvinia.channelapp;

import android.media.AudioTrack;
import android.os.SystemClock;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * An AudioTrack whose play head moves at the sample rate on the looper clock, capped at the frames
 * written, and which takes writes only up to its buffer; Robolectric's own counts every byte as
 * played at once. With it, playback positions follow test time.
 */
@Implements(AudioTrack.class)
public class PacedAudioTrack extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    private long framesWritten;
    private long framesPlayed;
    private long startedAt = -1;

    private long head() {
        if (startedAt >= 0) {
            long now = SystemClock.uptimeMillis();
            framesPlayed = Math.min(framesWritten, framesPlayed + (now - startedAt) * track.getSampleRate() / 1000);
            startedAt = now;
        }
        return framesPlayed;
    }

    private int accept(int sizeInBytes) {
        int frameSize = track.getChannelCount() * 2;
        long room = track.getBufferSizeInFrames() - (framesWritten - head());
        long frames = Math.max(0, Math.min(sizeInBytes / frameSize, room));
        framesWritten += frames;
        return (int) frames * frameSize;
    }

    @Implementation
    protected void native_start() {
        head();
        startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void native_pause() {
        head();
        startedAt = -1;
    }

    @Implementation
    protected void native_stop() {
        native_pause();
    }

    @Implementation
    protected void native_flush() {
        framesWritten = framesPlayed = 0;
    }

    @Override
    @Implementation
    protected int native_write_byte(byte[] audioData, int offsetInBytes, int sizeInBytes, int format, boolean isBlocking) {
        return accept(sizeInBytes);
    }

    @Override
    @Implementation
    protected int native_write_native_bytes(ByteBuffer audioData, int positionInBytes, int sizeInBytes, int format, boolean blocking) {
        return accept(sizeInBytes);
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        return (int) head();
    }
}
