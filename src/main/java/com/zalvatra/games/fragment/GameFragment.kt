/*
 * Hosts one libGDX game inside a fragment. On the first view creation it picks the numbers, shapes
 * or letters game from the host activity's type, gives it the main expansion path, starts it and
 * hands it to libGDX. Later view creations reuse the same game and only load the level named in
 * the fragment arguments. The host activity must implement VideoEventListener, and for shapes it
 * is also cast to AndroidBridge. updatePremium and startScene forward to the game and do nothing
 * while none exists.
 */
package com.zalvatra.games.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.ApplicationListener
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration
import com.badlogic.gdx.backends.android.AndroidFragmentApplication
import com.zalvatra.common.UserPreferences
import com.zalvatra.common.expansion.ZipManager
import com.zalvatra.core.GdxBridge
import com.zalvatra.core.event.VideoEventListener
import com.zalvatra.core.video.VideoPlayerDelegate
import com.zalvatra.games.GameActivity
import com.zalvatra.games.LettersGame
import com.zalvatra.games.game.Game
import com.zalvatra.games.game.VideoPlayerDelegateAndroid
import com.zalvatra.numbers.NumbersGame
import com.zalvatra.shapes.ShapesGame
import com.zalvatra.shapes.common.AndroidBridge

class GameFragment : AndroidFragmentApplication() {
    /**
     * Kept across view re-creations, so the same game instance is handed to libGDX again.
     */
    private var game: GdxBridge? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val config = AndroidApplicationConfiguration()
        config.useImmersiveMode = true
        // Requests two samples per pixel for multisample anti-aliasing.
        config.numSamples = 2
        if (game == null) {
            val videoPlayer: VideoPlayerDelegate = VideoPlayerDelegateAndroid()
            // requireActivity throws if the fragment is detached, and the cast fails unless the
            // activity implements VideoEventListener.
            val gameEventListener = requireActivity() as VideoEventListener
            val mainPath = ZipManager.getInstance(requireActivity()).getMainPath()
            // With no main expansion path, no game is built and game stays null, so the next view
            // creation tries again. libGDX meanwhile runs an empty listener.
            if (mainPath != null) {
                game = when (gameType) {
                    Game.NUMBERS -> {
                        NumbersGame(
                            gameEventListener, mainPath,
                            UserPreferences.isPremiumEnabled(requireActivity()), videoPlayer
                        )
                    }
                    Game.SHAPES -> {
                        ShapesGame(activity as AndroidBridge?, mainPath)
                    }
                    // letters is also the fallback when no game type is known
                    else -> {
                        LettersGame(
                            gameEventListener, mainPath,
                            UserPreferences.isPremiumEnabled(requireActivity()), videoPlayer
                        )
                    }
                }
                game?.setStarted(true)
                game?.startDrawScene()
                playSnd()
            }
        } else {
            // A missing arguments bundle or "name" key passes null to loadLevel.
            val name = arguments?.getString("name")
            game?.loadLevel(name)
        }
        // The game is cast to ApplicationListener, so each game class must implement it for this
        // to succeed.
        return initializeForView(game as ApplicationListener? ?: object : ApplicationAdapter() {}, config)
    }

    /**
     * A null flag is passed on to the game as is.
     */
    fun updatePremium(b: Boolean?) {
        game?.setIsPremium(b)
    }

    fun startScene() = game?.startDrawScene()

    /**
     * Read from the host activity on every access; it is null while detached, which selects
     * letters.
     */
    private val gameType: Game?
        get() = (activity as GameActivity?)?.type

    /**
     * Returns a blank zero-length animation for every transition, so fragment changes show no
     * visible animation whatever nextAnim asks for.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        val animation: Animation = object : Animation() {
        }
        animation.duration = 0L
        return animation
    }

    /**
     * Marks an existing game as started again.
     */
    private fun playSnd() = game?.let { it.setStarted(true) }
}
