/*
 * Specializes the entity update check for collections. The base class fetches the latest
 * descriptor and skips duplicates. Before the new version is created and persisted, this class
 * hands the descriptor to an injected dependency helper, together with a flag saying whether the
 * collection is top level.
 */
package pl.evdedex.metro.operation.update;

import javax.inject.Inject;

import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.joins.UnversionedReference;
import pl.evdedex.metro.model.vo.CollectionDescriptor;
import pl.evdedex.metro.model.vo.EntityDescriptor;
import pl.evdedex.metro.operation.helpers.CollectionDependencyHelper;

/**
 * Checks for collection update and delivers the new version to the application.
 */
public class CollectionUpdateCheckOperation extends EntityUpdateCheckOperation 
{
	@Inject CollectionDependencyHelper _helper;

	private UnversionedReference<Collection> _collection;
	/**
	 * Passed through unchanged to the helper for each new version this operation processes.
	 */
	private boolean _isTopLevelCollection;

	public CollectionUpdateCheckOperation(
		UnversionedReference<Collection> collection, boolean isTopLevelCollection)
	{
		super(collection);
		_collection = collection;
		_isTopLevelCollection = isTopLevelCollection;
	}
	
	@Override
	protected void processDependencies(EntityDescriptor newDesc) throws Throwable
	{
		// Process the dependencies of the new collection version.
		_helper.updateDependencies((CollectionDescriptor) newDesc, _isTopLevelCollection);
	}

	@Override
	public String getThreadDescription()
	{
		return _collection.toString();
	}
}
