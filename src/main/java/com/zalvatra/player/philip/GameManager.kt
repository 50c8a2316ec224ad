/*
 * Keeps one shared GameManager holding item metadata keyed by episode number, plus the list of
 * items the user has opened. On first creation it loads the bundled entries from
 * `json/objects.json` and reads the opened ids from UserPreferences. Entries for online episodes
 * are merged in later through updateOnlinePhilip. Opened items show their own icon from the
 * expansion file or the downloaded images. Every other case falls back to the question-mark
 * drawable.
 */
package com.zalvatra.player.philip

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.SparseArray

import androidx.core.content.res.ResourcesCompat

import com.zalvatra.common.UserPreferences
import com.zalvatra.common.utils.ResourceUtils
import com.zalvatra.player.R
import com.zalvatra.player.file.AssetsManager
import com.google.gson.Gson

class GameManager private constructor(private var ctx: Context){
    /**
     * Replaced in init by the stored list; openItem appends to it and writes the whole list back.
     */
    private var openedItems = ArrayList<Int>()
    val offlineObjects = SparseArray<VideoObject>()

    companion object {
        private var instance: GameManager? = null

        // Lazily created once; the context passed on the first call is the one kept and used
        // afterwards.
        fun getInstance(ctx: Context): GameManager {
            if(instance == null) {
                instance = GameManager(ctx)
            }
            return instance!!
        }
    }

    init {
        val jsonString = ResourceUtils.loadJSONFromAsset(ctx, "json/objects.json")
        val videos = Gson().fromJson(jsonString, Array<VideoObject>::class.java)
        for(video in videos) {
            offlineObjects.put(video.episode, video)
        }

        openedItems = UserPreferences.getOpenPlaylistItemsIds(ctx)
    }

    fun updateOnlinePhilip(list: List<VideoObject>) {
        for(v in list) {
            // Online episodes are numbered above the bundled ones, so keys mostly arrive in
            // increasing order, which `append` handles fastest. A key that already exists is
            // overwritten, as with `put`.
            offlineObjects.append(v.episode, v)
        }
    }

    fun getImage(pos: Int): Drawable {
        return getImage(pos, "")
    }

    /**
     * The name comes from the item's entry, or "question_mark" if there is no entry or its name is
     * empty. For example, pos 3 named "cat" with ending "_icon" loads "cat_icon".
     */
    private fun getImage(pos: Int, ending: String): Drawable {
        val item = offlineObjects.get(pos)
        var name = "question_mark"
        if(item!=null && item.name.isNotEmpty()){
            name = item.name
        }
        name += ending
        // Items past the bundled set come from downloaded images instead of the expansion file
        return if(pos>LATEST_OFFLINE_PHILIP) {
            // `createFromPath` returns null when the file cannot be decoded, which drops through
            // to the bundled question-mark drawable.
            Drawable.createFromPath(AssetsManager.getPhilipIconOnline(name, ctx).path)
                ?: ResourcesCompat.getDrawable(
                    ctx.resources,
                    R.drawable.question_mark_icon,
                    null
                )
                ?: ctx.resources.getDrawable(R.drawable.question_mark_icon)
        }else{
            Drawable.createFromPath(AssetsManager.getPhilipIcon(name, ctx).path)
                ?: ResourcesCompat.getDrawable(
                    ctx.resources,
                    R.drawable.question_mark_icon,
                    null
                )
                ?: ctx.resources.getDrawable(R.drawable.question_mark_icon)
        }
    }

    fun getIcon(pos: Int): Drawable {
        // Items not yet opened always show the question mark, whatever metadata exists for them.
        return if(openedItems.contains(pos)) getImage(pos, "_icon")
        else ( ResourcesCompat.getDrawable(ctx.resources, R.drawable.question_mark_icon, null)
                ?: ctx.resources.getDrawable(R.drawable.question_mark_icon))
    }

    fun getVideoFileName(pos: Int): String {
        val item = offlineObjects.get(pos)
        // Without an entry or a change value, pos 4 yields "5".
        return item?.change ?: "${pos+1}"
    }

    fun isItemOpened(pos: Int): Boolean {
        return openedItems.contains(pos)
    }

    fun openItem(pos: Int) {
        // A repeated id is appended again; contains checks are unaffected.
        openedItems.add(pos)
        UserPreferences.setOpenPlaylistItemsIds(ctx, openedItems)
    }


}
