/*
 * File helpers for the icon and APK caches: existence checks, deletion, and reading or writing a
 * whole file as UTF-8. getFile creates any missing parent directories.
 */
package com.bravanex.coolad.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * 取得文件，并创建其所在的目录
     */
    public static File getFile(String path) {
        // Only the parent directories are made, and the result of mkdirs is ignored; the file
        // itself is not created.
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        return file;
    }

    public static boolean isFileExist(String path) {
        // Uses isFile, so a directory at the path counts as missing.
        return new File(path).isFile();
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /**
     * 读取文件内容，文件不存在时返回null
     */
    public static String readFileToString(String path) throws IOException {
        if (!isFileExist(path)) {
            return null;
        }
        FileInputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding happens once at the end, so a multi-byte character split across two
            // 4096-byte reads stays intact.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public static void writeStringToFile(String path, String data) throws IOException {
        // Opening the stream truncates an existing file, and parent directories are created first.
        FileOutputStream out = new FileOutputStream(getFile(path));
        try {
            out.write(data.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
