/*
 * Refreshes entitlements for every product id of one content element in a single call to the
 * entitlement service. The call is bracketed by two performance log lines, so the time between
 * them shows how long the refresh took.
 */
package pl.evdedex.metro.operation;

import javax.inject.Inject;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.entitlement.EntitlementService;
import pl.evdedex.metro.model.ContentElement;

/**
 * Asks the entitlement service for the entitlements to one content element's products.
 */
public class RefreshEntitlementsOperation extends Operation<OperationProgress> {
    @Inject
    EntitlementService _entitlementService;
    private final ContentElement<?> _element;

    public RefreshEntitlementsOperation(ContentElement<?> element) {
        super(true);
        _element = element;
    }

    @Override
    protected void doWork() throws Throwable {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Entitlements: %s", DpsLog.getName(_element));
        // The element's product id list is passed as is. No receipt is added here, unlike in a
        // purchase.
        _entitlementService.refreshEntitlements(_element.getProductIds());
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Entitlements Done: %s", DpsLog.getName(_element));
    }
}
