package com.galdarix.scamera.media;

/**
 * Where a recording takes its sound: INPUT = the samples WebRTC captures (or a remote track pushes),
 * AUDIO_RECORD = the recorder's own microphone capture.
 */
public enum AudioChannel {
    INPUT, AUDIO_RECORD
}
