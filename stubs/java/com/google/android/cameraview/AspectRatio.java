// Stand-in for the cameraview AspectRatio that the NBZxing scanner library uses (not served by any
// registry). The camera preview is not rebuilt, so the ratio is only kept.
package com.google.android.cameraview;

public class AspectRatio {
    private final int x;
    private final int y;

    private AspectRatio(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public static AspectRatio of(int x, int y) {
        return new AspectRatio(x, y);
    }

    @Override
    public String toString() {
        return x + ":" + y;
    }
}
