/*
 * Turns a stored JSON response into VideoObjects for online episodes and numbers them after the
 * bundled ones. The first field of each row is passed on to VideoServiceManager. Images or icons
 * missing from storage are requested, and the objects are merged into GameManager.
 * loadMissingObjects reads from UserPreferences, so saveToPreferences must have stored a response
 * first.
 */
package com.zalvatra.player.philip

import android.content.Context

import com.zalvatra.common.UserPreferences
import com.zalvatra.common.utils.StorageUtils
import com.zalvatra.player.api.VideoServiceManager
import com.google.gson.Gson

object PhilipDataManager {
    fun responseToVideoObject(response: String, vsm: VideoServiceManager, ctx: Context): List<VideoObject> {
        val videoList = ArrayList<VideoObject>()
        var i = 0
        // Gson parses an untyped JSON array into lists with numbers as Double, which is why the
        // fields below are cast from Double.
        val responseArray = Gson().fromJson(response, List::class.java)
        var changeStr = ""
        // Each row is read as [string, start, duration, name], optionally followed by a change
        // string; index 0 becomes episode 98.
        for ((index, item) in responseArray.withIndex()) {
            val data = item as List<*>
            val videoObject = VideoObject()
            // Online episodes are numbered after the bundled ones
            videoObject.episode = index + LATEST_OFFLINE_PHILIP + 1
            // Collects each row's first string followed by ";", for example "a;b;" for two rows.
            changeStr += data[i++] as String + ";"
            videoObject.start = (data[i++] as Double).toInt()
            videoObject.duration = (data[i++] as Double).toInt()
            videoObject.name = data[i++] as String
            // Resets the field cursor so the next row is read from its first element.
            i = 0
            // A fifth element sets `change` and deletes any stored MP4 and temporary MP4 for that
            // episode.
            if(data.size>4) {
                videoObject.change = data[4] as String
                StorageUtils.deleteMP4File(ctx, videoObject.episode.toString())
                StorageUtils.deleteTmpMP4File(ctx, videoObject.episode.toString())
            }
            videoList.add(videoObject)
        }
        vsm.updateEpisodes(changeStr)
        return videoList
    }

    fun saveToPreferences(ctx: Context, response: String){
        UserPreferences.setPhilips(ctx, response)
    }

    fun loadMissingObjects(ctx: Context, vsm: VideoServiceManager) {
        val list = responseToVideoObject(UserPreferences.getPhilips(ctx), vsm, ctx)
        for(video in list) {
            if(!StorageUtils.isEpisodeImageFileExistPng(ctx, video.name)){
                vsm.saveObjectImage(video.name)
            }

            if(!StorageUtils.isEpisodeImageFileExistPng(ctx, video.name+"_icon")){
                vsm.saveObjectIcon(video.name+"_icon")
            }
        }
        GameManager.getInstance(ctx).updateOnlinePhilip(list)
    }
}
/**
 * GameManager.getImage treats episodes above this as downloaded, and online numbering starts at
 * the next value.
 */
const val LATEST_OFFLINE_PHILIP = 97
