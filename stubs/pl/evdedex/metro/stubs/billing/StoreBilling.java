// Stand-in for the app store's in-app billing, which is not part of this build. It lists the
// products in res/raw/store_products.json, answers every purchase unpaid and holds no receipts.
package pl.evdedex.metro.stubs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.evdedex.metro.R;

public class StoreBilling {
    private static final String TAG = "StoreBilling";

    public static class StoreProduct {
        public String id;
        public String price;
    }

    public static class StorePurchase {
        public final String productId;
        public final String receipt;

        public StorePurchase(String productId, String receipt) {
            this.productId = productId;
            this.receipt = receipt;
        }
    }

    public interface PurchaseListener {
        /**
         * @param purchase The purchase, or null when nothing was paid.
         */
        void onPurchaseFinished(StorePurchase purchase);
    }

    private final Context _context;
    private List<StoreProduct> _products = null;

    public StoreBilling(Context context) {
        _context = context;
    }

    public synchronized List<StoreProduct> getProducts(List<String> productIds) throws IOException {
        if (_products == null) {
            InputStream in = _context.getResources().openRawResource(R.raw.store_products);
            try {
                _products = Arrays.asList(new ObjectMapper().readValue(in, StoreProduct[].class));
            } finally {
                in.close();
            }
        }
        List<StoreProduct> result = new ArrayList<StoreProduct>();
        for (StoreProduct product : _products) {
            if (productIds.contains(product.id)) {
                result.add(product);
            }
        }
        return result;
    }

    /**
     * No purchase is ever made here, so there are none.
     */
    public List<StorePurchase> getPurchases() {
        return new ArrayList<StorePurchase>();
    }

    /**
     * There is no store to pay in: the purchase ends unpaid at once.
     */
    public void launchPurchaseFlow(Activity activity, String productId, int requestCode, PurchaseListener listener) {
        Log.i(TAG, "Purchase of " + productId + " not paid");
        listener.onPurchaseFinished(null);
    }

    /**
     * The purchase flow here starts no activity, so no activity result is the store's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
