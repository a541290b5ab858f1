package com.zentenia.util.opencv;

/**
 * Loads the OpenCV native library.
 */
public class OpenCVLoader {

    /**
     * Returns whether the library could be loaded.
     */
    public static boolean initDebug() {
        try {
            System.loadLibrary("opencv_java4");
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }
}
