/*
 * Runs the launcher screen, where the first fragment is a ParallaxFragment whose appId picks which
 * activity a tap on the center holder opens. A tap first checks that the ZipManager main file
 * exists, and if it does not, shows a download dialog or a low-space toast. Otherwise it bounces
 * the parallax icon and, after a short delay, starts the chosen activity and finishes this one.
 * The join button's visibility follows the stored subscription flag at creation and on purchase
 * updates, and product details from the base class are passed on to the SubscriptionLayout.
 */
package com.zalvatra.player.subscription

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import com.android.billingclient.api.ProductDetails
import com.zalvatra.common.BaseFullScreenActivity
import com.zalvatra.common.UserPreferences
import com.zalvatra.common.expansion.DownloaderClient
import com.zalvatra.common.expansion.ZipManager
import com.zalvatra.common.ui.SubscriptionLayout
import com.zalvatra.common.ui.dialogs.DialogManager
import com.zalvatra.common.utils.CommonHolder
import com.zalvatra.common.utils.StorageUtils
import com.zalvatra.games.GameActivity
import com.zalvatra.games.game.Game
import com.zalvatra.player.subscription.parallax.ParallaxFragment
import com.zalvatra.player.ui.PlayerActivity
import com.zalvatra.player.ui.list.VideoListFragment
import com.zalvatra.puzzle.PuzzleActivity

class MainActivity : BaseFullScreenActivity() {
    /**
     * Assigned at the end of onCreate; taps are only delivered after onCreate returns, so the
     * click listener sees it set.
     */
    private var downloadClient : DownloaderClient?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        verifySubscription()

        CommonHolder.parallaxClass = MainActivity::class.java
        setContentView(R.layout.activity_main)

        hideActionBar()

        findViewById<View>(com.zalvatra.subscription.player.R.id.center_holder).setOnClickListener(View.OnClickListener {
            // Without the main file no screen can open: the listener shows the download dialog
            // when StorageUtils reports enough space, shows a toast otherwise, and returns before
            // any navigation.
            if(!ZipManager.getInstance(this@MainActivity).mainExists){
                if(StorageUtils.isMemorySizeAvailableAndroid(this, false)) {
                    this@MainActivity.runOnUiThread{
                        DialogManager.showDownloadDialog(this@MainActivity.supportFragmentManager, downloadClient)
                    }
                }else{
                    Toast.makeText(this@MainActivity, getString(R.string.not_enouth_free_space), Toast.LENGTH_SHORT).show()
                }
                return@OnClickListener
            }
            var selectedGame = Game.LETTERS
            // Every branch reads fragments[0] as a ParallaxFragment, so the layout's first
            // fragment must be one. For example, appId icon_numbers_16x9 opens GameActivity with
            // GAME=NUMBERS, while any unmatched appId opens GameActivity with the default LETTERS.
            val intent = if((supportFragmentManager.fragments[0] as ParallaxFragment).appId == R.drawable.icon_animal_16x9){
                Intent(this@MainActivity, PuzzleActivity::class.java)
            }else if((supportFragmentManager.fragments[0] as ParallaxFragment).appId == R.drawable.icon_player_16x9) {
                Intent(this@MainActivity, PlayerActivity::class.java)
            }else if((supportFragmentManager.fragments[0] as ParallaxFragment).appId == R.drawable.icon_numbers_16x9){
                selectedGame = Game.NUMBERS
                Intent(this@MainActivity, GameActivity::class.java)
            }else{
                Intent(this@MainActivity, GameActivity::class.java)
            }
            // Set on every branch, so PuzzleActivity and PlayerActivity also receive GAME, with
            // the value LETTERS.
            intent.putExtra("GAME", selectedGame.name)

            // Bounce the selected icon, then open the chosen screen after a short delay
            val spring1 = SpringAnimation(supportFragmentManager.fragments[0].view?.findViewById<ImageView>(com.zalvatra.subscription.player.R.id.paralax_icon), DynamicAnimation.SCALE_X, 1f)
                    .setMaxValue(1.2f)
                    .setStartValue(0.9f)
            // Both springs start at 0.9 scale, may reach 1.2 and settle at 1; stiffness 200 with
            // medium-bouncy damping gives a visible overshoot.
            spring1.spring.stiffness = 200f
            spring1.spring.dampingRatio = SpringForce.DAMPING_RATIO_MEDIUM_BOUNCY

            val spring2 = SpringAnimation(supportFragmentManager.fragments[0].view?.findViewById<ImageView>(com.zalvatra.subscription.player.R.id.paralax_icon), DynamicAnimation.SCALE_Y, 1f)
                    .setMaxValue(1.2f)
                    .setStartValue(0.9f)
            spring2.spring.stiffness = 200f
            spring2.spring.dampingRatio = SpringForce.DAMPING_RATIO_MEDIUM_BOUNCY


            spring1.start()
            spring2.start()
            // No property is animated here; this animator only supplies the 300 ms start delay, so
            // the bounce shows before the end action starts the intent and finishes this activity.
            supportFragmentManager.fragments[0].view!!.findViewById<ImageView>(com.zalvatra.subscription.player.R.id.paralax_icon).animate()
                    .setStartDelay(300)
                    .setUpdateListener {
                    }
                    .withEndAction {
                        startActivity(intent)
                        finish()
                    }
                    .start()
        })
        downloadClient = DownloaderClient(this@MainActivity, javaClass)

        // Subscribers get no join button; everyone else sees it, and a tap opens the subscription
        // layout. onPurchaseUpdate repeats this rule.
        if(UserPreferences.isSubscribed(this))
            findViewById<ImageView>(com.zalvatra.subscription.player.R.id.join_us_btn).visibility = View.GONE
        else {
            findViewById<ImageView>(com.zalvatra.subscription.player.R.id.join_us_btn).visibility = View.VISIBLE
            findViewById<ImageView>(com.zalvatra.subscription.player.R.id.join_us_btn).setOnClickListener(View.OnClickListener {
                showSubscriptionView(true)
            })
        }

        checkStoragePermission()
    }


    /**
     * Requests READ_EXTERNAL_STORAGE with request code 333, but only when it is not yet granted.
     */
    private fun checkStoragePermission(){
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    333)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            VideoListFragment.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE -> {
            }

        }
    }


    /**
     * Lets the base class handle the list first, then hands the same list to the
     * SubscriptionLayout.
     */
    override fun updateProductDetails(details: List<ProductDetails>) {
        super.updateProductDetails(details)
        findViewById<SubscriptionLayout>(com.zalvatra.subscription.player.R.id.subscription_main).updateDetails(details)
    }

    private fun showSubscriptionView(show: Boolean){
        // Until the base class marks subscription details as available, the layout stays unchanged
        // and a play_error toast shows instead.
        if(!subsDetailsAvailable){
            Toast.makeText(this, getString(R.string.play_error), Toast.LENGTH_LONG).show()
            return
        }
        if(show) {
            findViewById<SubscriptionLayout>(com.zalvatra.subscription.player.R.id.subscription_main).visibility = View.VISIBLE
            findViewById<SubscriptionLayout>(com.zalvatra.subscription.player.R.id.subscription_main).adjustLayout()
        }else{
            findViewById<SubscriptionLayout>(com.zalvatra.subscription.player.R.id.subscription_main)!!.visibility = View.GONE
        }
    }
    /**
     * This empty override does not call super, so the back button does nothing on this screen.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
    }

    /**
     * Rereads the stored subscription flag rather than the argument and applies the same
     * join-button rule as onCreate.
     */
    override fun onPurchaseUpdate(subscribed: Boolean) {
        if(UserPreferences.isSubscribed(this@MainActivity))
            findViewById<ImageView>(com.zalvatra.subscription.player.R.id.join_us_btn).visibility = View.GONE
        else {
            findViewById<ImageView>(com.zalvatra.subscription.player.R.id.join_us_btn).visibility = View.VISIBLE
            findViewById<ImageView>(com.zalvatra.subscription.player.R.id.join_us_btn).setOnClickListener(View.OnClickListener {
                showSubscriptionView(true)
            })
        }
    }
}
