package com.zalvatra.testing

import android.content.Context
import android.os.Looper
import com.google.android.vending.expansion.downloader.Helpers
import com.zalvatra.common.expansion.ZipManager
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The expansion file, zipped once from the repo's folder (system property obb.folder), put where a
 * download would put it (Helpers.generateSaveFileName) and mounted through the app's ZipManager.
 */
object ExpansionFile {
    private val zip: File by lazy {
        val folder = File(System.getProperty("obb.folder")!!)
        val out = File.createTempFile("main", ".obb").apply { deleteOnExit() }
        ZipOutputStream(out.outputStream().buffered()).use { zip ->
            folder.walkTopDown().filter { it.isFile }.forEach { file ->
                zip.putNextEntry(ZipEntry(file.relativeTo(folder).invariantSeparatorsPath))
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        out
    }

    /** Downloads (copies) and mounts the expansion file; ZipManager is built anew for this app. */
    fun install(ctx: Context): ZipManager {
        zip.copyTo(target(ctx), overwrite = true)
        return restartZipManager(ctx)
    }

    /** No expansion file: ZipManager is built anew and finds none. */
    fun remove(ctx: Context): ZipManager {
        target(ctx).delete()
        return restartZipManager(ctx)
    }

    private fun target(ctx: Context) = File(Helpers.generateSaveFileName(ctx,
        Helpers.getExpansionAPKFileName(ctx, true, ZipManager.MAIN_VERSION))).apply { parentFile!!.mkdirs() }

    private fun restartZipManager(ctx: Context): ZipManager {
        ZipManager::class.java.getDeclaredField("ourInstance").apply { isAccessible = true }.set(null, null)
        val manager = ZipManager.getInstance(ctx)
        shadowOf(Looper.getMainLooper()).idle()
        return manager
    }
}
