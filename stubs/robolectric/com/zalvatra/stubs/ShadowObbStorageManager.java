// Stand-in for the device's OBB mount (android.os.storage.StorageManager.mountObb and friends), a
// Robolectric shadow: Robolectric 4.18.1's own ShadowStorageManager has no OBB support, so this one
// extends it. Mounting an expansion file (a zip) unpacks its content into a folder under the app's
// cache folder (a folder given as the file is used as it is) and tells the listener MOUNTED on the
// main looper; getMountedObbPath is null until then. Mounts belong to the device, here the test's
// application.
package com.zalvatra.stubs;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Mount state is a per-application map from canonical path to content folder. mountObb and
 * unmountObb check their arguments at once, return true and post the change to the main looper,
 * where the map is updated and the listener told. isObbMounted and getMountedObbPath read the map
 * directly, so a test must run the main looper before a mount shows.
 */
@Implements(StorageManager.class)
public class ShadowObbStorageManager extends ShadowStorageManager {

    /** Per application: canonical path of each mounted expansion file → the folder showing its content. */
    private static final Map<Application, Map<String, File>> mountsByDevice = new WeakHashMap<>();

    private static synchronized Map<String, File> mounts() {
        return mountsByDevice.computeIfAbsent(RuntimeEnvironment.getApplication(), app -> new HashMap<>());
    }

    @Implementation
    protected boolean mountObb(String rawPath, String key, OnObbStateChangeListener listener) {
        if (rawPath == null) throw new NullPointerException("rawPath cannot be null");
        if (key != null) throw new IllegalArgumentException("mounting encrypted OBBs is no longer supported");
        if (listener == null) throw new NullPointerException("listener cannot be null");
        File obb = new File(rawPath);
        // Only existence is checked here. The platform also reads OBB info from the file and
        // throws this exception for a file without it, so a plain zip or a folder is accepted here
        // but not on a device.
        if (!obb.exists()) throw new IllegalArgumentException("Couldn't get OBB info for " + rawPath);
        String canonicalPath = canonicalPath(rawPath);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mounts().containsKey(canonicalPath)) {
                listener.onObbStateChange(rawPath, OnObbStateChangeListener.ERROR_ALREADY_MOUNTED);
                return;
            }
            File folder = obb;
            if (!obb.isDirectory()) {
                folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "obb/" + obb.getName());
                try {
                    deleteRecursively(folder);
                    unzip(obb, folder);
                } catch (IOException e) {
                    listener.onObbStateChange(rawPath, OnObbStateChangeListener.ERROR_COULD_NOT_MOUNT);
                    return;
                }
            }
            mounts().put(canonicalPath, folder);
            listener.onObbStateChange(rawPath, OnObbStateChangeListener.MOUNTED);
        });
        return true;
    }

    /**
     * force is ignored here. On a device it asks that programs using the mount be killed so the
     * unmount can go through.
     */
    @Implementation
    protected boolean unmountObb(String rawPath, boolean force, OnObbStateChangeListener listener) {
        if (rawPath == null) throw new NullPointerException("rawPath cannot be null");
        if (listener == null) throw new NullPointerException("listener cannot be null");
        String canonicalPath = canonicalPath(rawPath);
        new Handler(Looper.getMainLooper()).post(() -> {
            File folder = mounts().remove(canonicalPath);
            if (folder == null) {
                listener.onObbStateChange(rawPath, OnObbStateChangeListener.ERROR_NOT_MOUNTED);
                return;
            }
            if (!folder.equals(new File(rawPath))) deleteRecursively(folder);
            listener.onObbStateChange(rawPath, OnObbStateChangeListener.UNMOUNTED);
        });
        return true;
    }

    @Implementation
    protected boolean isObbMounted(String rawPath) {
        return mounts().containsKey(canonicalPath(rawPath));
    }

    @Implementation
    protected String getMountedObbPath(String rawPath) {
        File folder = mounts().get(canonicalPath(rawPath));
        return folder == null ? null : folder.getPath();
    }

    private static String canonicalPath(String rawPath) {
        try {
            return new File(rawPath).getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve path: " + rawPath, e);
        }
    }

    private static void unzip(File zip, File folder) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry)) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        folder.mkdirs();
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        file.delete();
    }
}
