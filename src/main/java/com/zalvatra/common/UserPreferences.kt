/*
 * Stores and reads the app's user settings as key-value pairs in the private "settings"
 * SharedPreferences file, with one flag read from the default preferences file instead. Each
 * getter opens the file and returns the stored value or a fixed default. Each setter writes one
 * key with commit(), which blocks the caller until the write finishes. Lists of ints are flattened
 * into a comma-terminated string or a string set. The video key pair comes from two stored UUID
 * strings, which getVideoKeys creates the first time it is asked.
 */
package com.zalvatra.common

import android.content.Context
import android.preference.PreferenceManager
import android.text.TextUtils
import java.nio.ByteBuffer
import java.util.UUID

object UserPreferences {
    /**
     * Name of the file used by every accessor except storeExternal; renaming it makes all
     * previously stored values read back as their defaults.
     */
    private const val PREFERENCE_NAME = "settings"
    private const val KEY_BOOLEAN_MUSIC_ENABLED = "MUSIC_ENABLED"
    private const val KEY_STRING_KEY = "KEY_UUID"
    private const val KEY_STRING_IV = "IV_UUID"
    private const val KEY_PLAYLIST_IDS = "PLAYLIST_ID_NEW"
    private const val KEY_OPEN_PLAYLIST_ITEMS_IDS = "OPEN_PLAYLIST_ITEMS_ID"
    private const val KEY_INT_SHOW_RATE = "SHOW_RATE"
    private const val KEY_BOOLEAN_SUBSCRIBED = "BOOLEAN_SUBSCRIBED"
    private const val KEY_BOOLEAN_PHILIP_VIDEO = "BOOLEAN_PHILIP_VIDEO"
    /**
     * The key string ends with a space, and the end date is found only under that exact string.
     */
    private const val KEY_LONG_SUBSCRIPTION_END = "LONG_SUBSCRIPTION_END "
    private const val KEY_LONG_LAST_CHECK_DATE = "LONG_LAST_CHECK_DATE"
    private const val KEY_LONG_FIRST_ORDER = "FIRST_ORDER"

    /**
     * Read from the default preferences file, not from PREFERENCE_NAME, so a value written into
     * "settings" under this key does not change storeExternal.
     */
    private const val PREFERENCE_STORE_EXTERNAL = "STORE_EXTERNAL"

    private const val KEY_BOOLEAN_PUZZLE_ENABLED = "PUZZLE_ENABLED"

    private const val KEY_STRING_EPISODES = "EPISODES"

    private const val KEY_STRING_PHILIP = "PHILIP"

    fun isPuzzleEnabled(context: Context): Boolean {
        return context.getSharedPreferences(
            PREFERENCE_NAME, Context.MODE_PRIVATE
        ).getBoolean(KEY_BOOLEAN_PUZZLE_ENABLED, true)
    }

    fun setPuzzleEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(
            PREFERENCE_NAME, Context.MODE_PRIVATE
        ).edit().putBoolean(KEY_BOOLEAN_PUZZLE_ENABLED, enabled).commit()
    }

    fun isPremiumEnabled(context: Context): Boolean {
        // Reads the same stored flag as isSubscribed, so setSubscribed controls both.
        return isSubscribed(context)
    }

    fun isMusicEnabled(context: Context): Boolean {
        return context.getSharedPreferences(
            PREFERENCE_NAME, Context.MODE_PRIVATE
        ).getBoolean(KEY_BOOLEAN_MUSIC_ENABLED, true)
    }

    fun setMusicEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(
            PREFERENCE_NAME, Context.MODE_PRIVATE
        ).edit().putBoolean(KEY_BOOLEAN_MUSIC_ENABLED, enabled).commit()
    }

    /**
     * Returns an empty string when nothing is stored yet, which getVideoKeys treats as the signal
     * to generate new UUIDs.
     */
    fun getKeyUUID(context: Context): String {
        return context.getSharedPreferences(
            PREFERENCE_NAME, Context.MODE_PRIVATE
        ).getString(KEY_STRING_KEY, "")!!
    }

    fun setKeyUUID(context: Context, uuid: String) {
        context.getSharedPreferences(
            PREFERENCE_NAME, Context.MODE_PRIVATE
        ).edit().putString(KEY_STRING_KEY, uuid).commit()
    }

    fun getIvUUID(context: Context): String {
        return context.getSharedPreferences(
            PREFERENCE_NAME, Context.MODE_PRIVATE
        ).getString(KEY_STRING_IV, "")!!
    }

    fun setIvUUID(context: Context, uuid: String) {
        context.getSharedPreferences(
            PREFERENCE_NAME, Context.MODE_PRIVATE
        ).edit().putString(KEY_STRING_IV, uuid).commit()
    }

    fun getPlaylistIds(context: Context) : ArrayList<Int> {
        val sids = context.getSharedPreferences(
            PREFERENCE_NAME, Context.MODE_PRIVATE
        ).getString(KEY_PLAYLIST_IDS, "")!!
        // The shortest stored list, one id plus its comma such as "7,", has two characters, so an
        // empty string returns an empty list here.
        if (sids.length < 2) {
            return ArrayList()
        }
        // Stored as "1,2,3," so the trailing empty parts are dropped
        val list = sids.split(",".toRegex()).dropLastWhile { it.isEmpty() }
        val result = ArrayList<Int>()
        for (sid in list) {
            // Example: "3,17," splits into "3", "17" and "", and the empty tail is removed, giving
            // 3 and 17. A non-numeric part makes parseInt throw NumberFormatException.
            result.add(Integer.parseInt(sid))
        }
        return result
    }

    fun setPlaylistIds(context: Context, ids: ArrayList<Int>) {
        // Writes each id followed by a comma, in list order and keeping duplicates: 3 and 17
        // become "3,17,", and an empty list becomes an empty string.
        val sb = StringBuilder()
        for (i in ids) {
            sb.append(i).append(",")
        }
        context.getSharedPreferences(
            PREFERENCE_NAME, Context.MODE_PRIVATE
        ).edit().putString(KEY_PLAYLIST_IDS, sb.toString()).commit()
    }


    fun getOpenPlaylistItemsIds(context: Context): ArrayList<Int> {
        val stringSet = context.getSharedPreferences(
            PREFERENCE_NAME, Context.MODE_PRIVATE
        ).getStringSet(KEY_OPEN_PLAYLIST_ITEMS_IDS, emptySet())!!
        // The result follows the stored set's iteration order, not the order that was passed to
        // setOpenPlaylistItemsIds.
        val result = ArrayList<Int>(stringSet.size)
        for (id in stringSet) {
            // toInt throws NumberFormatException if an entry is not a decimal integer.
            result.add(id.toInt())
        }
        return result
    }

    fun setOpenPlaylistItemsIds(context: Context, ids: ArrayList<Int>) {
        // The set drops repeated ids, so 4, 4, 9 is stored as "4" and "9" and reads back as two
        // entries.
        val stringSet: MutableSet<String> = HashSet(ids.size)
        for (i in ids.indices) {
            stringSet.add(ids.get(i).toString())
        }
        context.getSharedPreferences(
            PREFERENCE_NAME, Context.MODE_PRIVATE
        ).edit().putStringSet(KEY_OPEN_PLAYLIST_ITEMS_IDS, stringSet).commit()
    }

    fun getShowRate(context: Context) : Int {
        // Defaults to 5 when no value has been set.
        return context.getSharedPreferences(
            PREFERENCE_NAME, Context.MODE_PRIVATE
        ).getInt(KEY_INT_SHOW_RATE, 5)
    }

    fun setShowRate(context: Context, times: Int) {
        context.getSharedPreferences(
            PREFERENCE_NAME, Context.MODE_PRIVATE
        ).edit().putInt(KEY_INT_SHOW_RATE, times).commit()
    }

    // Key and IV bytes come from stored UUIDs, which are generated on first use
    fun getVideoKeys(context: Context) : Pair<ByteArray, ByteArray> {
        var key = getKeyUUID(context)
        var iv = getIvUUID(context)

        // If either string is missing, both are replaced together, so a key is never paired with
        // an IV from an earlier pair. A surviving half is overwritten.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(iv)) {
            key = UUID.randomUUID().toString()
            setKeyUUID(context, key)
            iv = UUID.randomUUID().toString()
            setIvUUID(context, iv)
        }

        // UUID.fromString throws IllegalArgumentException if a stored value is not in UUID form.
        val keyUuid = UUID.fromString(key)
        val keyBytes: ByteArray = getBytesFromUUID(keyUuid)
        val ivUuid = UUID.fromString(iv)
        val ivBytes: ByteArray = getBytesFromUUID(ivUuid)
        return Pair(keyBytes, ivBytes)
    }

    fun getBytesFromUUID(uuid: UUID): ByteArray {
        // ByteBuffer is big-endian by default, so the 16 bytes are the 8 high bytes and then the 8
        // low bytes, each with the most significant byte first.
        val bb: ByteBuffer = ByteBuffer.wrap(ByteArray(16))
        bb.putLong(uuid.mostSignificantBits)
        bb.putLong(uuid.leastSignificantBits)
        return bb.array()
    }

    fun isSubscribed(ctx: Context) : Boolean {
        // Defaults to false, so the subscribed flag stays off until setSubscribed(true) is called.
        return ctx.getSharedPreferences(
            PREFERENCE_NAME, Context.MODE_PRIVATE
        ).getBoolean(KEY_BOOLEAN_SUBSCRIBED, false)
    }

    fun setSubscribed(ctx: Context, subscribed: Boolean) {
        ctx.getSharedPreferences(
            PREFERENCE_NAME, Context.MODE_PRIVATE
        ).edit().putBoolean(KEY_BOOLEAN_SUBSCRIBED, subscribed).commit()
    }

    fun setSubscriptionEndDate(ctx: Context, lastDate: Long) {
        ctx.getSharedPreferences(
            PREFERENCE_NAME, Context.MODE_PRIVATE
        ).edit().putLong(KEY_LONG_SUBSCRIPTION_END, lastDate).commit()
    }

    fun getSubscriptionEndDate(ctx: Context) : Long {
        // Returns 0 when no end date has been stored.
        return ctx.getSharedPreferences(
            PREFERENCE_NAME, Context.MODE_PRIVATE
        ).getLong(KEY_LONG_SUBSCRIPTION_END, 0L)
    }

    fun setLastCheckDate(ctx: Context, currentTime: Long) {
        ctx.getSharedPreferences(
            PREFERENCE_NAME, Context.MODE_PRIVATE
        ).edit().putLong(KEY_LONG_LAST_CHECK_DATE, currentTime).commit()
    }

    fun getLastCheckDate(ctx: Context) : Long {
        // Returns 0 when no check has been recorded.
        return ctx.getSharedPreferences(
            PREFERENCE_NAME, Context.MODE_PRIVATE
        ).getLong(KEY_LONG_LAST_CHECK_DATE, 0L)
    }

    fun getShowPhilip(ctx: Context) : Boolean {
        // Defaults to false until a setter stores true.
        return ctx.getSharedPreferences(
            PREFERENCE_NAME, Context.MODE_PRIVATE
        ).getBoolean(KEY_BOOLEAN_PHILIP_VIDEO, false)
    }

    fun setShowPhilip(ctx: Context, show: Boolean) {
        ctx.getSharedPreferences(
            PREFERENCE_NAME, Context.MODE_PRIVATE
        ).edit().putBoolean(KEY_BOOLEAN_PHILIP_VIDEO, show).commit()
    }

    fun storeExternal(context: Context) : Boolean {
        // Defaults to false when the key is absent from the default preferences.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
            PREFERENCE_STORE_EXTERNAL, false)
    }

    fun getEpisodes(context: Context): String {
        // Stored as one opaque string with no parsing here, and an unset value reads as an empty
        // string.
        return context.getSharedPreferences(
            PREFERENCE_NAME, Context.MODE_PRIVATE
        ).getString(KEY_STRING_EPISODES, "")!!
    }

    fun setEpisodes(context: Context, episodes: String) {
        context.getSharedPreferences(
            PREFERENCE_NAME, Context.MODE_PRIVATE
        ).edit().putString(KEY_STRING_EPISODES, episodes).commit()
    }

    fun getPhilips(context: Context): String {
        // Like getEpisodes, this returns the raw stored string, or an empty string if it was never
        // set.
        return context.getSharedPreferences(
            PREFERENCE_NAME, Context.MODE_PRIVATE
        ).getString(KEY_STRING_PHILIP, "")!!
    }

    fun setPhilips(context: Context, philips: String) {
        context.getSharedPreferences(
            PREFERENCE_NAME, Context.MODE_PRIVATE
        ).edit().putString(KEY_STRING_PHILIP, philips).commit()
    }
}
