package com.zentenia.util;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Byte-for-byte stream copying and the copy of an asset folder tree to a directory.
 */
public class AssetsUtils {

    /**
     * Copies everything left in the input to the output unchanged and closes the input. The output
     * stays open for the caller.
     */
    public static void copyFileSecurity(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } finally {
            in.close();
        }
    }

    /**
     * Copies the asset at path to target. An asset name with no children is a file; a folder is
     * copied child by child into a directory of the same name.
     */
    public static void copyAssets(AssetManager assets, String path, File target) throws IOException {
        String[] children = assets.list(path);
        if (children.length == 0) {
            target.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(target)) {
                copyFileSecurity(assets.open(path), out);
            }
        } else {
            for (String child : children) {
                copyAssets(assets, path + "/" + child, new File(target, child));
            }
        }
    }
}
