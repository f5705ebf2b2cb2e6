package com.evvilio.rtc;

/**
 * One user's tile in a transcoded live stream, keyed by uid in LiveTranscoding.
 */
public class LiveTranscodingUser {
    public String uid;
    public int x;
    public int y;
    public int width;
    public int height;
    public int zOrder;

    public LiveTranscodingUser(String uid, int x, int y, int width, int height, int zOrder) {
        this.uid = uid;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.zOrder = zOrder;
    }
}
