/*
 * Specializes the entity update check for publications so that the top-level collection is handled
 * before a new publication version is created. The collection named in the new descriptor is
 * looked up or created through the factory. Only when its entity ID differs from the current
 * publication's top-level content does the code block on a refresh or update check of that
 * collection.
 */
package pl.evdedex.metro.operation.update;

import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.Publication;
import pl.evdedex.metro.model.joins.UnversionedReference;
import pl.evdedex.metro.model.vo.CollectionDescriptor;
import pl.evdedex.metro.model.vo.EntityDescriptor;
import pl.evdedex.metro.model.vo.PublicationDescriptor;

/**
 * Checks for publication update and delivers the new version to the application.
 */
public class PublicationUpdateCheckOperation extends EntityUpdateCheckOperation 
{
	private UnversionedReference<Publication> _publication;
	
	public PublicationUpdateCheckOperation(UnversionedReference<Publication> entity)
	{
		super(entity);
		_publication = entity;
	}
	
	@Override
	protected void processDependencies(EntityDescriptor newDesc) throws Throwable
	{
		PublicationDescriptor desc = (PublicationDescriptor) newDesc;

		CollectionDescriptor topLevelContentDescriptor = Publication.getTopLevelContentDescriptor(desc);
		// A publication descriptor without a top-level collection aborts the update, so the new
		// publication version is never created or persisted.
		if (topLevelContentDescriptor == null)
		{
			throw new Exception("No top level collection in the publication descriptor");
		}

		Collection topLevelCollection = _entityFactory.getOrCreateCollection(topLevelContentDescriptor);
		UnversionedReference<Collection> reference = 
			_entityFactory.getOrCreateUnversionedReference(topLevelContentDescriptor.entityId, topLevelCollection);

		if (!_publication.getCurrent().getTopLevelContent().getContentElement().getEntityId()
				.equals(topLevelCollection.getEntityId()))
		{
			// A shell collection is refreshed and any other collection gets an update check;
			// either way the operation waits for completion.
			if (reference.getCurrent().isShell())
			{
				reference.getCurrent().refresh().waitForCompletion();
			}
			else
			{
				reference.checkForUpdate(true).waitForCompletion();
			}
		}
	}
	
}
