// Stand-in for com.arthenica.ffmpegkit.util.Pair (part of the ffmpeg library bundle, not available here):
// an immutable pair with the two getters the app calls.
package com.arthenica.ffmpegkit.util;

public class Pair<F, S> {

    private final F first;
    private final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }
}
