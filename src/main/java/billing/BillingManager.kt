/*
 * Connects to the Play billing service as soon as the manager is built, and once setup succeeds
 * loads the "remove_ads" in-app product and the user's existing in-app purchases. Purchases from
 * that query and from completed billing flows both go through handlePurchases, which keeps only
 * those passing SignatureVerifier, acknowledges each one and hands the list to the application's
 * onPurchasesFetched. If setup fails, the application gets an empty list instead. show starts the
 * purchase flow only after the client is ready and the product details have arrived; otherwise it
 * starts the connection again.
 */
package billing

import android.util.Log
import androidx.fragment.app.FragmentActivity
import app.AdsApplication
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.evtavia.schedule.android.GooglePlayApp

class BillingManager : PurchasesUpdatedListener, BillingClientStateListener {

    companion object {

    }

    private val app: GooglePlayApp

    /**
     * Assigned in setupBillingClient, which init calls, so it is set before any other member can
     * run.
     */
    private lateinit var billingClient: BillingClient

    /**
     * app is assigned before the connection starts because onBillingSetupFinished reads it.
     */
    init {
        app = AdsApplication.getInstance() as GooglePlayApp
        setupBillingClient()
    }

    private fun setupBillingClient() {
        billingClient = BillingClient.newBuilder(AdsApplication.getInstance())
            .enablePendingPurchases()
            .setListener(this)
            .build()

        if (!billingClient.isReady) {
            billingClient.startConnection(this)
        }
    }

    /**
     * Tokens already sent for acknowledgement by this instance. They are kept only in memory, so
     * the same purchase arriving from both the startup query and onPurchasesUpdated is
     * acknowledged once per manager.
     */
    private val purchaseTokens: MutableList<String> = arrayListOf()

    fun acknowledgePurchase(purchase: Purchase) {
        if (purchaseTokens.contains(purchase.purchaseToken)) {
            return
        }
        purchaseTokens.add(purchase.purchaseToken)
        billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(
            purchase.purchaseToken
        ).build()) {

        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        // A null list means there is nothing to process, and the application is not notified.
        purchases?:return

        // ITEM_ALREADY_OWNED counts as success, so buying "remove_ads" again still reports it as
        // owned.
        if (result.responseCode == BillingResponseCode.OK || result.responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
            handlePurchases(purchases)
        }
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        if (result.responseCode == BillingResponseCode.OK) {
            queryRemoveAdsDetails()
            queryExistingPurchases()
        } else {
            // The application still gets its callback, with nothing owned.
            app.onPurchasesFetched(listOf())
        }
    }

    private fun handlePurchases(purchases: List<Purchase>) {
        val validPurchases = ArrayList<Purchase>()
        for (purchase in purchases) {
            if (SignatureVerifier.verifyPurchase(purchase.originalJson, purchase.signature)) {
                acknowledgePurchase(purchase)
                validPurchases.add(purchase)
            } else {
                Log.i("BillingManager", "Got purchase: $purchase but signature is bad")
            }
        }

        // Called even when every purchase fails verification, so the application then receives an
        // empty list.
        app.onPurchasesFetched(validPurchases)
    }

    /**
     * Stays null until the product details callback finds "remove_ads"; show does nothing while it
     * is null.
     */
    private var removeAdsDetails: ProductDetails? = null

    override fun onBillingServiceDisconnected() {

    }

    private fun queryRemoveAdsDetails() {
        val productList = listOf(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductType("inapp")
                .setProductId("remove_ads")
                .build()
        )
        val params: QueryProductDetailsParams.Builder = QueryProductDetailsParams.newBuilder()
        params.setProductList(productList)
        billingClient.queryProductDetailsAsync(params.build()) { _, products ->
            removeAdsDetails = products.find {
                it.productId == "remove_ads"
            }
        }
    }

    private fun queryExistingPurchases() {
        val params = QueryPurchasesParams.newBuilder().setProductType("inapp").build()

        // Results that are not OK are dropped, and onPurchasesFetched is not called for them.
        billingClient.queryPurchasesAsync(params) { billingResult, mutableList ->
            if (billingResult.responseCode == BillingResponseCode.OK) {
                handlePurchases(mutableList)
            }
        }
    }

    fun show(activity: FragmentActivity) {
        if (billingClient.isReady) {
            removeAdsDetails?.let {
                val flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(
                    listOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(it).build()
                    )
                ).build()

                billingClient.launchBillingFlow(activity, flowParams)
            }
        } else {
            // When the client is not ready, this only reconnects and no flow is launched, so the
            // caller has to call show again after setup finishes.
            billingClient.startConnection(this)
        }
    }

    /**
     * A purchase only counts in the PURCHASED state. A pending purchase of "remove_ads" returns
     * false.
     */
    fun hasRemoveAds(purchase: Purchase): Boolean {
        return purchase.products.contains("remove_ads") &&
                purchase.purchaseState == Purchase.PurchaseState.PURCHASED
    }
}
