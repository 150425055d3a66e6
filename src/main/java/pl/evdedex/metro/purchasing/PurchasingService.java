package pl.evdedex.metro.purchasing;

import android.app.Activity;
import android.content.Intent;

import com.google.common.collect.Sets;
import com.google.common.util.concurrent.SettableFuture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.stubs.billing.StoreBilling;

/**
 * Lists products, receipts and makes purchases through the store's billing.
 */
@Singleton
public class PurchasingService {
    /**
     * The request code of the store's purchase flow; its activity results come back through
     * {@link #handleActivityResult(int, int, Intent)}.
     */
    private static final int REQUEST_CODE_PURCHASE = 10001;

    StoreBilling _storeBilling;

    /**
     * Purchases waiting for the store's answer.
     */
    private final Set<SettableFuture<Receipt>> _pendingPurchases = Sets.newConcurrentHashSet();

    @Inject
    public PurchasingService() {
        _storeBilling = new StoreBilling(MainApplication.getAppContext());
    }

    /**
     * @return The products the store sells among the given ids, or null if the store can't list
     * them.
     */
    public List<Product> getProducts(List<String> productIds) {
        try {
            List<Product> products = new ArrayList<Product>();
            for (StoreBilling.StoreProduct storeProduct : _storeBilling.getProducts(productIds)) {
                products.add(new Product(storeProduct.id, storeProduct.price));
            }
            return products;
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Could not get products from the store");
            return null;
        }
    }

    /**
     * @return The receipts of the purchases the store holds for this user.
     */
    public List<Receipt> getReceipts() {
        List<Receipt> receipts = new ArrayList<Receipt>();
        for (StoreBilling.StorePurchase purchase : _storeBilling.getPurchases()) {
            receipts.add(new Receipt(purchase.productId, purchase.receipt));
        }
        return receipts;
    }

    /**
     * Starts the store's purchase flow on the UI thread and waits for its answer, so it must not be
     * called on the UI thread.
     *
     * @return The receipt, or null if the product was not paid for or the purchase was cancelled.
     */
    public Receipt purchase(final Activity activity, final String productId) throws InterruptedException, ExecutionException {
        final SettableFuture<Receipt> result = SettableFuture.create();
        _pendingPurchases.add(result);
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _storeBilling.launchPurchaseFlow(activity, productId, REQUEST_CODE_PURCHASE, new StoreBilling.PurchaseListener() {
                        @Override
                        public void onPurchaseFinished(StoreBilling.StorePurchase purchase) {
                            DpsLog.d(DpsLogCategory.PURCHASING, "Purchase of %s finished, paid: %b", productId, purchase != null);
                            result.set(purchase == null ? null : new Receipt(purchase.productId, purchase.receipt));
                        }
                    });
                }
            });
            return result.get();
        } catch (CancellationException e) {
            DpsLog.d(DpsLogCategory.PURCHASING, "Purchase of %s cancelled", productId);
            return null;
        } finally {
            _pendingPurchases.remove(result);
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (_storeBilling.handleActivityResult(requestCode, resultCode, data)) {
            DpsLog.d(DpsLogCategory.PURCHASING, "Store handled activity result %d", requestCode);
        }
    }

    /**
     * Stops waiting for the store on every pending purchase; they end unpaid.
     */
    public void cancelPurchases() {
        for (SettableFuture<Receipt> pendingPurchase : _pendingPurchases) {
            pendingPurchase.cancel(false);
        }
    }
}
