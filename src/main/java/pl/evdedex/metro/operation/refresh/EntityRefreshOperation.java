/*
 * Downloads the current descriptor for one entity and applies it locally. doWork requests the
 * entity's delivery URL with its versioned MIME type. A successful reply of that type is parsed
 * and passed to the processDependencies hook. It then either updates and persists the entity, or,
 * when the reply names another id, creates that entity and repoints its unversioned reference. Any
 * other reply is logged as an update error and thrown as a DistributionException.
 */
package pl.evdedex.metro.operation.refresh;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import javax.inject.Inject;

import pl.evdedex.metro.ViewerExceptionCode;
import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.logging.LoggingService;
import pl.evdedex.metro.model.Entity;
import pl.evdedex.metro.model.factory.EntityFactory;
import pl.evdedex.metro.model.joins.UnversionedReference;
import pl.evdedex.metro.model.vo.EntityDescriptor;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationProgress;
import pl.evdedex.metro.operation.VersionedEntityMimeTypes;
import pl.evdedex.metro.operation.exceptions.DistributionException;
import pl.evdedex.metro.utils.HttpUtils;

public class EntityRefreshOperation extends Operation<OperationProgress>
{
  @Inject HttpUtils _httpUtils;
  @Inject SettingsService _settingsService;
  @Inject EntityFactory _entityFactory;
  @Inject LoggingService _loggingService;
  @Inject VersionedEntityMimeTypes _versionedMimeTypes;

  private final Entity<?> _entity;

  public EntityRefreshOperation(Entity<?> entity)
  {
    super(true);
    _entity = entity;
  }

  @SuppressWarnings("rawtypes")
  @Override protected void doWork() throws Throwable
  {
    DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Started: %s", DpsLog.getName(_entity));

    // The same MIME type is sent on the request and checked against the response, so a reply in a
    // different version is treated as a bad response.
    final String mimeType = _versionedMimeTypes.getMimeType(_entity);

    Request request = _httpUtils.createRequestBuilder().url(_settingsService.createDeliveryUrl(_entity.getId())).build();
    request = _httpUtils.addMimeType(request, mimeType);
    Response response = _httpUtils.getHttpClient().newCall(request).execute();
    DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Response: %s", DpsLog.getName(_entity));

    if (response.isSuccessful() && _httpUtils.isContentTypeValid(response, mimeType))
    {
      EntityDescriptor desc = _entity.jsonToDescriptor(response.body().byteStream());
      DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Done Parsing: %s", DpsLog.getName(_entity));

      // A null descriptor skips every update but still logs Refresh Done and returns normally.
      if (desc != null)
      {
        // Runs before the entity itself is updated, so a subclass that throws here leaves the
        // entity unchanged and fails the operation.
        processDependencies(desc);

        if (desc.selfHref.equals(_entity.getId()))
        {
          _entity.updateWith(_key, this, desc, false);
          _entity.persist();
        }
        else
        {
          // A descriptor whose selfHref differs from the requested id describes another entity; if
          // the factory already has it, nothing is created or updated.
          if (!_entityFactory.hasEntity(desc))
          {
            Entity entity = _entityFactory.getOrCreateEntity(desc);
            entity.persist();

            // Looks up the unversioned reference keyed by the new entity's entity id and, if one
            // exists, points it at the new entity.
            final UnversionedReference<Entity> reference = (UnversionedReference) UnversionedReference.getDao().queryForId(entity.getEntityId());
            if (reference != null) reference.setLatest(entity);
          }
        }
      }
      DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Done: %s", DpsLog.getName(_entity));
    }
    else
    {
      final String errorMessage = "Invalid EDS response: " + response.toString();
      LoggingService.ClientEventPayload clientEventPayload = new LoggingService.ClientEventPayload();
      clientEventPayload.httpStatusCode = Integer.toString(response.code());
      clientEventPayload.message = errorMessage;
      _loggingService.createLogBuilder()
              .setEntityId(_entity.getId())
              .setClientEvent(LoggingService.ClientEvent.UpdateError)
              .setClientEventErrorType(LoggingService.ClientEventErrorType.unexpectedResponse)
              .setPayload(clientEventPayload)
              .send();
      response.body().close();
      throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, errorMessage, null, request.url(),
          response.code());
    }
  }

  /**
   * Does nothing here; subclasses override it to handle related entities from the new descriptor.
   */
  protected void processDependencies(EntityDescriptor newDesc) throws Throwable
  {
  }

  @Override public String getThreadDescription()
  {
    return _entity.toString();
  }
}
