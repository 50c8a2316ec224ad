/*
 * Gives activities a full-screen, immersive window with the screen kept on, and connects them to
 * Play Billing for subscriptions. onCreate builds the billing client. Each onStart registers on
 * the EventBus, connects, then asynchronously loads owned subscriptions and the details of four
 * subscription products. Purchase results from the query and from the listener both pass through
 * onPurchaseUpdated, which rewrites the subscription flags in UserPreferences and calls the
 * overridable onPurchaseUpdate hook. A BuySubscriptionEvent shows a confirm dialog whose primary
 * button starts the billing flow, which needs product details to have loaded.
 */
package com.zalvatra.common

import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.zalvatra.common.billing.BillingHolder
import com.zalvatra.common.event.BuySubscriptionEvent
import com.zalvatra.common.ui.dialogs.ConfirmActionDialog
import com.zalvatra.common.ui.dialogs.DialogManager
import com.zalvatra.common.utils.NetworkUtils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

open class BaseFullScreenActivity: AppCompatActivity() {

	private val TAG = "BaseFullScreenActivity"

	private lateinit var billingClient: BillingClient

	/**
	 * Set only by a successful product details query in onStart; because it is lateinit, reading
	 * it earlier, as launchBillingFlow does, throws.
	 */
	private lateinit var productsDetails: List<ProductDetails>

	/**
	 * Becomes true once a details query returns at least one product.
	 */
	var subsDetailsAvailable = false

	/**
	 * Ignores failed or cancelled results and OK results with a null list, so the stored flags
	 * stay unchanged in those cases.
	 */
	private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
		if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
			onPurchaseUpdated(purchases)
		}
	}

	private val queryProductDetails = QueryProductDetailsParams.newBuilder()
		.setProductList(
			listOf(QueryProductDetailsParams.Product.newBuilder().setProductId("com.zalvatra.player.subscription.monthlysub").setProductType(
				BillingClient.ProductType.SUBS).build(),
				QueryProductDetailsParams.Product.newBuilder().setProductId("com.zalvatra.player.subscription.monthly").setProductType(
					BillingClient.ProductType.SUBS).build(),
				QueryProductDetailsParams.Product.newBuilder().setProductId("com.zalvatra.player.subscription.annualsub").setProductType(
					BillingClient.ProductType.SUBS).build(),
				QueryProductDetailsParams.Product.newBuilder().setProductId("com.zalvatra.player.subscription.annualnew").setProductType(
					BillingClient.ProductType.SUBS).build()
			)).build()

	private val queryPurchases = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()

	private var check = false

	/**
	 * Read fresh on each access, so verifySubscription sees the current network state.
	 */
	private val isInternetConnected: Boolean
		get() = NetworkUtils.isNetworkAvailable(this)

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		requestFullScreen()
		hideActionBar()
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
		// Created once here but connected in every onStart.
		billingClient =
			BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build()
	}

	// Offline only: clears the stored subscription when the saved dates fail the check
	fun verifySubscription() {
		// With a connection, nothing is done here; onStart's purchase query refreshes the flags
		// instead.
		if (!isInternetConnected) {
			if (UserPreferences.isSubscribed(this)) {
				val date = System.currentTimeMillis()
				val subDate = UserPreferences.getSubscriptionEndDate(this)
				val checkDate = UserPreferences.getLastCheckDate(this)
				// 30 days in milliseconds
				if (subDate + 2592000000L > date && checkDate > date) {
					// Clears the flag only; the saved end and check dates are left as they were.
					UserPreferences.setSubscribed(this, false)
					Toast.makeText(this, getString(R.string.verify_internet), Toast.LENGTH_LONG).show()
				}
			}
		}
	}

	override fun onStart() {
		// Re-applies the immersive flags whenever the fullscreen flag is found cleared.
		window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
			if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
				requestImmersiveMode()
			}
		}
		// Paired with unregister in onStop; EventBus throws on a second registration, so the two
		// calls must stay balanced.
		EventBus.getDefault().register(this)
		billingClient.startConnection(object : BillingClientStateListener {

			override fun onBillingSetupFinished(connecteResult: BillingResult) {
				if (connecteResult.responseCode == BillingClient.BillingResponseCode.OK) {
					// Both queries run only after a successful connection; their callbacks arrive
					// asynchronously and in no fixed order.
					billingClient.queryPurchasesAsync(
						queryPurchases
					) { billingResult, purchases ->
						if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
							onPurchaseUpdated(purchases)
						}
					}
					billingClient.queryProductDetailsAsync(
						queryProductDetails
					) { responseCode,
						productDetailsList ->
						if (responseCode.responseCode == BillingClient.BillingResponseCode.OK) {
							// Stored before the hook runs, so an override of updateProductDetails
							// can already launch a billing flow.
							productsDetails = productDetailsList
							updateProductDetails(productDetailsList)
						}
					}
				}
			}

			override fun onBillingServiceDisconnected() {
				Log.d(TAG, "onBillingServiceDisconnected")
			}
		})
		super.onStart()
	}

	public override fun onDestroy() {
		Log.d(BaseFullScreenActivity::class.java.canonicalName, "Destroying helper.")
		super.onDestroy()
	}

	override fun onWindowFocusChanged(hasFocus: Boolean) {
		super.onWindowFocusChanged(hasFocus)
		// Immersive flags are set again on focus change and in onResume, not just in onCreate.
		requestImmersiveMode()
	}

	override fun onResume() {
		super.onResume()
		requestImmersiveMode()
	}

	private fun requestFullScreen() {
		// A window feature must be requested before content is set, which is why onCreate calls
		// this right after super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE)
		requestImmersiveMode()
	}

	fun requestImmersiveMode() {
		window.decorView.systemUiVisibility = immersiveUIOptions
	}

	private val immersiveUIOptions: Int
		get() = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)

	fun hideActionBar() {
		supportActionBar?.hide()
	}

	open fun onPurchaseUpdate(isActive: Boolean) {}

	open fun updateProductDetails(details: List<ProductDetails>) {
		// Overrides should call super to keep the flag updated.
		subsDetailsAvailable = details.isNotEmpty()
	}

	fun launchBillingFlow(id: String) {
		check = true
		// first throws NoSuchElementException when no loaded product has this id. Only the first
		// subscription offer's token is used, with a fallback when there are no offers.
		val productDetailsParamsList = productsDetails.first { it.productId == id }.let { productDetails ->
			listOf(
				BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).setOfferToken(
					productDetails.subscriptionOfferDetails?.first()?.offerToken ?: ""
				).build()
			)
		}
		val billingFlowParams =
			BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build()
		billingClient.launchBillingFlow(this, billingFlowParams)
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onBuySubscriptionEvent(event: BuySubscriptionEvent) {
		// Subscribe already delivers on the main thread, so runOnUiThread runs the block at once.
		runOnUiThread {
			DialogManager.showConfirmDialog(supportFragmentManager, object : ConfirmActionDialog.OnActionClickListener {
				override fun onPrimaryButtonClick() {
					runOnUiThread {
						subscriptionClosed()
						event.subscriptionLayout.visibility = View.GONE
					}
					// Throws if event.id is null.
					launchBillingFlow(event.id!!)
				}

				override fun onSecondaryButtonClick() {}
			}, Math.random() > 0.5)
		}
	}

	private fun onPurchaseUpdated(purchases: List<Purchase>) {
		UserPreferences.setLastCheckDate(this@BaseFullScreenActivity, System.currentTimeMillis())
		// Cleared first, so the flag ends true only if at least one purchase in this list is
		// PURCHASED. For example, one PENDING plus one PURCHASED gives true, while an empty list
		// gives false.
		UserPreferences.setSubscribed(this@BaseFullScreenActivity, false)
		purchases.forEach {
			if (it.purchaseState == Purchase.PurchaseState.PURCHASED) {
				if (!it.isAcknowledged) {
					// Acknowledgement runs in the background and does not gate the flags below;
					// only success is logged.
					billingClient.acknowledgePurchase(
						AcknowledgePurchaseParams.newBuilder().setPurchaseToken(it.purchaseToken)
							.build()
					) { billingResult ->
						if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
							Log.d(TAG, "onPurchaseUpdated: acknowledged")
						}
					}
				}
				// The end date is the purchase time plus BillingHolder's period for the first
				// product id; if several purchases are PURCHASED, the last one in the list sets
				// it.
				UserPreferences.setSubscriptionEndDate(
					this@BaseFullScreenActivity,
					it.purchaseTime + BillingHolder.getPeriod(it.products.first())
				)
				UserPreferences.setSubscribed(this@BaseFullScreenActivity, true)
			}
		}
		// Reports the final flag once, after every purchase has been handled.
		onPurchaseUpdate(UserPreferences.isSubscribed(this@BaseFullScreenActivity))
	}

	open fun subscriptionClosed() {

	}

	override fun onStop() {
		// Events posted while the activity is stopped are not delivered to it.
		EventBus.getDefault().unregister(this)
		super.onStop()
	}
}
