package pl.evdedex.metro.operation.update;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import javax.inject.Inject;

import pl.evdedex.metro.ViewerExceptionCode;
import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Entity;
import pl.evdedex.metro.model.factory.EntityFactory;
import pl.evdedex.metro.model.joins.UnversionedReference;
import pl.evdedex.metro.model.vo.EntityDescriptor;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationProgress;
import pl.evdedex.metro.operation.VersionedEntityMimeTypes;
import pl.evdedex.metro.operation.exceptions.DistributionException;
import pl.evdedex.metro.utils.EntityDeliveryServiceParserException;
import pl.evdedex.metro.utils.HttpUtils;

/**
 * Checks for entity update and delivers the new version to the application.
 */
public class EntityUpdateCheckOperation<T extends Entity> extends Operation<OperationProgress>
{
	@Inject SettingsService _settingsService;
	@Inject EntityFactory _entityFactory;
	@Inject HttpUtils _httpUtils;
	@Inject VersionedEntityMimeTypes _versionedMimeTypes;

	private UnversionedReference<T> _reference;

	public EntityUpdateCheckOperation(UnversionedReference<T> entity)
	{
		super(true);
		_reference = entity;
	}

	@Override
	protected void doWork() throws Throwable
	{
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Requested: %s", DpsLog.getName(_reference.getCurrent()));

		// Fetch the descriptor of the latest version of the entity.
		EntityDescriptor desc = getLatestVersion();

		// Each of the four checks below ends the update without persisting anything or moving the
		// reference.
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Response: %s", DpsLog.getName(_reference.getCurrent()));

		// No descriptor means there is nothing to update.
		if (desc == null || 
			
			// If the server resends the info about an already persisted entity, then we will not persist it again.
			_reference.getCurrent().getId().equals(desc.selfHref) ||

			// Defensive check against an entity that is already known to the factory.
			_entityFactory.hasEntity(desc) || 
			
			// The strongest duplicate check. This ensures that no two articles/assets with the same ID will
			// exist in the system.
			_reference.getCurrent().isSimilar(desc))
		{
			DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Done: %s", DpsLog.getName(_reference.getCurrent()));
			return;
		}

		// Subclasses override this to process the dependencies of the new version.
		processDependencies(desc);

		// Reached only when no duplicate check matched. Dependencies are processed first, so if a
		// subclass throws, no new entity is persisted and the reference is unchanged.
		T entity = (T) _entityFactory.getOrCreateEntity(desc);
		entity.persist();

		// Runs only after persist returns, so the reference never points at a version whose
		// persist threw.
		_reference.setLatest(entity);

		DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Done: %s", DpsLog.getName(_reference.getCurrent()));
	}

	// Requests the latest version descriptor from the delivery service.
	protected EntityDescriptor getLatestVersion() throws IOException, EntityDeliveryServiceParserException, DistributionException
	{
		// The same MIME type is sent with the request and then required of the response's content
		// type.
		String mimeType = _versionedMimeTypes.getMimeType(_reference.getCurrent());

		Request request = _httpUtils.createRequestBuilder()
			.url(_settingsService.createDeliveryUrl(_reference.getCurrent().getLatestVersionHref()))
			.build();

		request = _httpUtils.addMimeType(request, mimeType);

		Response response = _httpUtils.getHttpClient().newCall(request).execute();

		try
		{
			// A failed status or an unexpected content type is reported as BAD_RESPONSE with the URL
			// and status code, and the body is not parsed.
			if (!response.isSuccessful() || !_httpUtils.isContentTypeValid(response, mimeType))
			{
				throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid EDS response", null, request.url(), response.code());
			}

			// The current entity decides how the body is parsed; subclasses cast the result to their
			// own descriptor type.
			return _reference.getCurrent().jsonToDescriptor(response.body().byteStream());
		}
		finally
		{
			response.body().close();
		}
	}

	/**
	 * Hook called before the new entity is created; any exception aborts the update. Empty by
	 * default.
	 */
	protected void processDependencies(EntityDescriptor newDesc) throws Throwable
	{
	}

	@Override
	public String getThreadDescription()
	{
		return _reference.toString();
	}
}
