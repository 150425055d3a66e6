package pl.evdedex.metro.operation;

import javax.inject.Inject;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.entitlement.EntitlementService;
import pl.evdedex.metro.model.ContentElement;

/**
 * Asks the entitlement service to refresh offers for one content element. The call sits between
 * two performance log lines, so its duration can be read from the log. The service arrives by
 * field injection, so injectMembers must run before doWork, or the call below meets a null field.
 */
public class RefreshOffersOperation extends Operation<OperationProgress> {

    //---------------------------------------------------------------------
    // Properties
    //---------------------------------------------------------------------

    @Inject
    EntitlementService _entitlementService;
    private final ContentElement<?> _element;

    //---------------------------------------------------------------------
    // Life cycle
    //---------------------------------------------------------------------

    public RefreshOffersOperation(ContentElement<?> element) {
        super(false);
        _element = element;
    }
    
    //---------------------------------------------------------------------
    // Work
    //---------------------------------------------------------------------
    
    @Override
    protected void doWork() throws Throwable {

        // Fetch All Offers
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Offers: %s", DpsLog.getName(_element));
        _entitlementService.refreshOffers(_element);
        // This line is only reached when refreshOffers returns normally; a thrown error skips it
        // and propagates out of doWork.
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Offers Done: %s", DpsLog.getName(_element));
    }
}
