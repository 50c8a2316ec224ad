package com.zalvatra.common.utils

object EpisodeUtils {
    /**
     * The episode ids stored joined with ';' (each followed by one), in order: "x;y;" gives [x, y]
     * and "" gives an empty list.
     */
    fun getEpisodes(episodes: String): List<String> {
        return episodes.split(";").filter { it.isNotEmpty() }
    }
}
