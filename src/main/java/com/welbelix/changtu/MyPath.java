package com.welbelix.changtu;

import android.graphics.Path;

/**
 * One brush stroke of ProcessActivity: its path, whether it paints (true) or erases, and its
 * width in image pixels.
 */
public class MyPath extends Path {
    public boolean touchOrEraser;
    public int size;
}
