/*
 * Mounts the app's main expansion OBB file through StorageManager and resolves paths and URIs to
 * files inside it. One instance is created on the first getInstance call. Its init finds which of
 * two locations holds the OBB and then requests the mount. Mounting completes asynchronously: the
 * listener records the result in obbState, and an already-mounted error leads to remountObb, which
 * unmounts and mounts again. The path getters read the mount point from StorageManager, so they
 * give a usable path only after a successful mount.
 */
package com.zalvatra.common.expansion

import android.content.Context
import android.net.Uri
import android.os.storage.OnObbStateChangeListener
import android.os.storage.StorageManager
import android.util.Log

import com.zalvatra.common.file.StateHolder
import com.zalvatra.common.utils.StorageUtils
import com.google.android.vending.expansion.downloader.Helpers

import java.io.File

class ZipManager private constructor(ctx: Context) {

    private val storageManager: StorageManager
    private var mainPath: String
    /**
     * Changed only inside mount and unmount listener callbacks, so it lags behind the calls that
     * start them.
     */
    private var obbState: ObbState
    private var currentStateHolder: StateHolder
    /**
     * True once updatePathMain finds a regular file, not a directory, at mainPath.
     */
    var mainExists: Boolean

    companion object {
        private var ourInstance: ZipManager? = null
        /**
         * Version code used to build the expansion file name at both lookup locations.
         */
        const val MAIN_VERSION = 92

        /**
         * Keeps the instance built with the first context, and contexts passed on later calls are
         * ignored.
         */
        fun getInstance(ctx: Context): ZipManager {
            if(ourInstance == null) ourInstance = ZipManager(ctx)
            return ourInstance!!
        }
    }

    init {
        storageManager = ctx.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        mainExists = false
        // Initial value only, because create() below recomputes it.
        mainPath = StorageUtils.getPathToObbItem(ctx, Helpers.getExpansionAPKFileName(ctx, true, MAIN_VERSION))
        obbState = ObbState.UNMOUNTED
        // Kept when the file is found at the first location checked, and replaced by
        // updatePathMain otherwise.
        currentStateHolder = StateHolder("0", 2)
        create(ctx)
    }

    private fun create(ctx: Context) {
        updatePathMain(ctx)
        mountObb(mainPath)
    }

    /**
     * Checks the downloader's save location first and falls back to the StorageUtils OBB path.
     * mainPath stays at the fallback even when neither location has the file. The second
     * StateHolder argument becomes 1 if the fallback has the file and 0 if not.
     */
    private fun updatePathMain(ctx: Context) {
        mainPath = Helpers.generateSaveFileName(ctx, Helpers.getExpansionAPKFileName(ctx, true, MAIN_VERSION))
        val fileForMain = File(mainPath)
        mainExists = fileForMain.exists() && !fileForMain.isDirectory
        if(!mainExists){
            mainPath = StorageUtils.getPathToObbItem(ctx, Helpers.getExpansionAPKFileName(ctx, true, MAIN_VERSION))
            val fileForMain = File(mainPath)
            mainExists = fileForMain.exists() && !fileForMain.isDirectory
            if(mainExists) currentStateHolder = StateHolder("0", 1)
            else currentStateHolder = StateHolder("0", 0)
        }
    }

    private fun mountObb(path: String) {
        try {
            // The null key means the OBB is mounted without a decryption key.
            storageManager.mountObb(path, null,
                    object: OnObbStateChangeListener(){
                        override fun onObbStateChange(path: String, state: Int) {
                            when(state){
                                OnObbStateChangeListener.MOUNTED ->
                                    if(path == mainPath) obbState = ObbState.MAIN_MOUNTED
                                    else obbState = ObbState.PATCH_MOUNTED
                                // remountObb acts only when the state is MAIN_MOUNTED, so from any
                                // other state this branch does nothing.
                                OnObbStateChangeListener.ERROR_ALREADY_MOUNTED -> remountObb()
                                else ->
                                    obbState = ObbState.UNMOUNTED
                            }
                        }
                    })
        } catch (e : Throwable) { Log.e(ZipManager::class.simpleName, e.message!!) }
    }

    fun getFileUri(innerPath: String): Uri {
        val file = File("${storageManager.getMountedObbPath(mainPath)}/$innerPath")
        return Uri.fromFile(file)
    }

    /**
     * Adds no separator, so innerPath must start with a slash, for example "/a.mp4".
     */
    fun getFilePath(innerPath: String): String = "${storageManager.getMountedObbPath(mainPath)}$innerPath"

    fun remountObb() {
        when(obbState){
            ObbState.MAIN_MOUNTED -> {
                // The unmount is not forced, and whatever state the callback reports, the OBB is
                // then mounted again at mainPath.
                storageManager.unmountObb(mainPath, false, object : OnObbStateChangeListener(){
                    override fun onObbStateChange(path: String, state: Int) {
                        obbState = ObbState.UNMOUNTED
                        mountObb(mainPath)
                    }
                })
            }
            else -> {}
        }
    }

    private fun buildUri(innerPath: String, path: String) : Uri = Uri.parse("${storageManager.getMountedObbPath(path)}/$innerPath")

    /**
     * Returns the mount point, or null while mainPath is not mounted.
     */
    fun getMainPath(): String? = storageManager.getMountedObbPath(mainPath)

    /**
     * PATCH_MOUNTED is set when the mounted path is anything other than mainPath.
     */
    enum class ObbState {
        UNMOUNTED, MAIN_MOUNTED, PATCH_MOUNTED
    }
}
