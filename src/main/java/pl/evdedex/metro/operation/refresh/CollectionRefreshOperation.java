/*
 * Refresh operation for a collection that reuses EntityRefreshOperation's download and update, and
 * adds a dependency step through the injected helper.
 */
package pl.evdedex.metro.operation.refresh;

import javax.inject.Inject;

import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.vo.CollectionDescriptor;
import pl.evdedex.metro.model.vo.EntityDescriptor;
import pl.evdedex.metro.operation.helpers.CollectionDependencyHelper;

public class CollectionRefreshOperation extends EntityRefreshOperation
{
    @Inject CollectionDependencyHelper _helper;

    private final Collection _collection;

    public CollectionRefreshOperation(Collection collection)
    {
        super(collection);
        _collection = collection;
    }

    @Override protected void processDependencies(EntityDescriptor newDesc) throws Throwable
    {
        // Called before the selfHref check, so dependencies are updated even when the response
        // names a different entity; a descriptor that is not a CollectionDescriptor fails on the
        // cast.
        _helper.updateDependencies((CollectionDescriptor) newDesc, false);
    }

    @Override public String getThreadDescription()
    {
        return _collection.toString();
    }
}
