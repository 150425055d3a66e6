/*
 * Runs one store purchase for a content element. When the store returns a receipt, the receipt is
 * recorded with the entitlement service, and entitlements are then refreshed for the element's
 * products plus the one just bought. A null receipt ends the work with only a log line. Both
 * services arrive by field injection, so they must be injected before doWork runs.
 */
package pl.evdedex.metro.operation;

import com.google.common.collect.ImmutableSet;

import javax.inject.Inject;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.entitlement.EntitlementService;
import pl.evdedex.metro.model.ContentElement;
import pl.evdedex.metro.purchasing.PurchasingService;
import pl.evdedex.metro.purchasing.Receipt;
import pl.evdedex.metro.utils.DpsActivity;

/**
 * Buys one product for a content element through the store. A paid purchase's receipt goes to the
 * entitlement service, and then the element's entitlements are refreshed; an unpaid one changes
 * nothing.
 */
public class PurchaseOperation extends Operation<OperationProgress> {
    @Inject
    PurchasingService _purchasingService;
    @Inject
    EntitlementService _entitlementService;
    private final ContentElement<?> _element;
    private final String _productId;
    private final DpsActivity _activity;

    public PurchaseOperation(ContentElement<?> element, String productId, DpsActivity activity) {
        super(true);
        _element = element;
        _productId = productId;
        _activity = activity;
    }

    @Override
    protected void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.PURCHASING, "Purchasing %s for %s", _productId, DpsLog.getName(_element));
        Receipt receipt = _purchasingService.purchase(_activity, _productId);
        // A null receipt means the purchase did not complete. No receipt is stored and no refresh
        // is made.
        if (receipt == null) {
            DpsLog.d(DpsLogCategory.PURCHASING, "Purchase of %s not completed", _productId);
            return;
        }

        // The receipt is added before the refresh, so the refresh runs with the new purchase
        // already recorded.
        _entitlementService.addReceipt(receipt);
        // The set merges the element's product ids with the bought id, drops a duplicate, and
        // keeps insertion order. For example, ids [a, b] with receipt id b give [a, b], and with
        // receipt id c give [a, b, c].
        _entitlementService.refreshEntitlements(ImmutableSet.<String>builder().addAll(_element.getProductIds()).add(receipt.productId).build().asList());
    }
}
