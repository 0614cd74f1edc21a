// Stand-in for the SDK common library's FileUtil (it can't be had): caches objects in files by Java serialization.
package com.obbezo.sdk.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class FileUtil {
    private FileUtil() {
    }

    public static void writeToCache(Object o, String path) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(o);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Object readFromCache(String path) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    public static void deleteFile(String path) {
        new File(path).delete();
    }
}
