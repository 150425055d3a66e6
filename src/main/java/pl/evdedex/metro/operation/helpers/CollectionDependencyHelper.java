/*
 * Makes sure a collection descriptor has its elements and layout before use. When both are already
 * inlined, it builds the layout's self link and persists the layout. Otherwise it runs two
 * background tasks: one fetches and parses the elements over HTTP, and the other resolves,
 * persists and, if it is still a shell, refreshes the layout. It waits on a latch for both, then
 * rethrows a recorded failure. For a top-level collection it also refreshes the first viewable
 * child if that child is a shell.
 */
package pl.evdedex.metro.operation.helpers;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Entity;
import pl.evdedex.metro.model.Layout;
import pl.evdedex.metro.model.factory.EntityFactory;
import pl.evdedex.metro.model.vo.ArticleDescriptor;
import pl.evdedex.metro.model.vo.CollectionDescriptor;
import pl.evdedex.metro.model.vo.ContentDescriptor;
import pl.evdedex.metro.model.vo.ElementsDescriptor;
import pl.evdedex.metro.model.vo.LayoutDescriptor;
import pl.evdedex.metro.model.vo.LinkDescriptor;
import pl.evdedex.metro.operation.OperationState;
import pl.evdedex.metro.operation.VersionedEntityMimeTypes;
import pl.evdedex.metro.operation.exceptions.OperationException;
import pl.evdedex.metro.operation.refresh.EntityRefreshOperation;
import pl.evdedex.metro.utils.EntityDeliveryServiceParser;
import pl.evdedex.metro.utils.EntityDeliveryServiceParserException;
import pl.evdedex.metro.utils.HttpUtils;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;

@Singleton
public class CollectionDependencyHelper
{

    @Inject
    BackgroundExecutor _executor;

    @Inject
    HttpUtils _httpUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    EntityDeliveryServiceParser _entityParser;

    @Inject EntityFactory _entityFactory;

    @Inject
    public CollectionDependencyHelper()
    {
    }

    /**
     * Blocks the calling thread until both tasks finish and changes desc in place; any recorded
     * task failure, or an interruption while waiting, is thrown to the caller.
     */
    public void updateDependencies(final CollectionDescriptor desc, final boolean isTopLevelCollection) throws Throwable
    {
        // Elements and layout are already inlined in the descriptor
        if (desc.elements != null && desc.layout != null) {

            // A descriptor with both elements and layout present is treated as fully loaded.
            desc.isShell = false;

            // Manually create the self link for the layout.
            desc.layout.links = new HashMap<String, LinkDescriptor>();

            LinkDescriptor selfLink = new LinkDescriptor();
            selfLink.name = "self";
            selfLink.href= desc.links.get("layout").href ;
            desc.layout.links.put("self", selfLink);
            desc.layout.selfHref = selfLink.href;

            // Card templates are copied onto the layout, and the layout is marked non-shell only
            // when the collection supplies them.
            if(desc.cardTemplates != null){
                desc.layout.cardTemplates = desc.cardTemplates;
                desc.layout.isShell= false;
            }
            // The layout might already be here, if it was parsed with the parent collection
            Layout layout = _entityFactory.getOrCreateLayout(desc.layout);
            // This early return also skips the top-level dependency step, whatever
            // isTopLevelCollection is.
            layout.persist();
            return;
        }

        // Fetch elements and layout through their links
        if (desc.links == null) {
            throw new Exception("No links in Collection descriptor.");
        }

        // The count of 2 is one for each task below. Each task counts down in a finally block, so
        // await returns even when a task fails.
        final CountDownLatch latch = new CountDownLatch(2);
        final LinkDescriptor elementsLink = desc.links.get("elements");
        final LinkDescriptor layoutLink = desc.links.get("layout");
        // Shared by both tasks. If both record a failure, the later write wins and only that
        // exception is rethrown.
        final AtomicReference<Exception> exception = new AtomicReference<Exception>();
        // Passes the parsed elements from the worker thread back to the caller once the latch
        // opens.
        final AtomicReference<ElementsDescriptor> elementsDesc = new AtomicReference<ElementsDescriptor>();

        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                DpsLog.i(DpsLogCategory.PERFORMANCE, "Requesting Elements: %s", desc.name);
                try {
                    // With no elements link the task records nothing, so desc.elements keeps its
                    // earlier value.
                    if (elementsLink != null) {
                        String linkUrl = _settingsService.createDeliveryUrl(elementsLink.href);
                        Request request = _httpUtils.createRequestBuilder()
                                .url(linkUrl)
                                .addHeader("Accept", VersionedEntityMimeTypes.VIEW_ELEMENTS)
                                .build();

                        Response response = _httpUtils.getHttpClient().newCall(request).execute();
                        try {

                        DpsLog.i(DpsLogCategory.PERFORMANCE, "Elements Response: %s", desc.name);

                        // The response needs both a successful status and the elements content
                        // type. For example, a 500 response is recorded as "Invalid Server
                        // Response: 500".
                        if(response.isSuccessful() && _httpUtils.isContentTypeValid(response, VersionedEntityMimeTypes.VIEW_ELEMENTS)) {
                            elementsDesc.set(_entityParser.parseElements(response.body().byteStream()));
                            DpsLog.i(DpsLogCategory.PERFORMANCE, "Elements Done Parsing: %s", desc.name);
                        }
                        else {
                            exception.set(new Exception("Elements update failed", new Exception("Invalid Server Response: " + response.code())));
                        }
                        }
                        finally {
                            // Closing the body in finally releases the connection even when
                            // parsing throws.
                            response.body().close();
                        }
                    }
                }
                catch (IOException e) {
                    exception.set(new Exception("Elements update failed", e));
                }
                catch (EntityDeliveryServiceParserException e) {
                    exception.set(new Exception("Elements update failed", e));
                }
                finally {
                    latch.countDown();
                }
            }
        });

        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try {

                    if (layoutLink != null) {
                        // This local desc hides the outer collection descriptor inside this block.
                        LayoutDescriptor desc = _entityParser.linkToLayoutDescriptor(layoutLink);
                        Layout layout = _entityFactory.getOrCreateLayout(desc);
                        try {
                            layout.persist();
                        } catch (SQLException e) {
                            // A persist failure is recorded but does not stop the task, so the
                            // shell refresh below still runs.
                            exception.set(e);
                        }

                        // The refresh is awaited here on the executor thread, so the latch opens
                        // only after the layout update has finished.
                        if (layout.isShell()) {
                            try {
                                EntityRefreshOperation op = layout.refresh();

                                op.waitForCompletion();
                                // Any end state other than COMPLETED counts as a failure.
                                if (!op.getState().equals(OperationState.COMPLETED)) {
                                    exception.set(new Exception("Failed to update Layout"));
                                }
                            }
                            catch (InterruptedException e) {
                                exception.set(new Exception("Layout update was interrupted", e));
                            }
                            catch (OperationException e) {
                                exception.set(new Exception("Layout update didn't start correctly", e));
                            }
                        }
                    }

                }
                finally {
                    latch.countDown();
                }
            }
        });

        latch.await();

        // This is checked only after both tasks are done, so no half-finished result gets merged.
        if (exception.get() != null) {
            throw exception.get();
        }

        // Overwrites the elements only when a fetch succeeded, leaving inlined or earlier elements
        // in place otherwise.
        if (elementsDesc.get() != null) {
            desc.elements = elementsDesc.get();
        }

        if (isTopLevelCollection) {
            updateTLCDependencies(desc);
        }

    }

    /**
     * Needs desc.elements to be filled in; it throws when none of the elements is viewable.
     */
    private void updateTLCDependencies(CollectionDescriptor desc) throws Throwable
    {
        // Get the first content descriptor in the tlc to see if we need to do a recursive update.
        ContentDescriptor cd = getFirstViewableContentDescriptor(desc.elements);
        if (cd == null) {
            throw new Exception("Top level collection " + desc.title + " does not contain any viewable elements");
        }

        Entity firstViewableEntity = _entityFactory.getOrCreateEntity(cd);
        // If the factory returns no entity, the step quietly does nothing.
        if (firstViewableEntity != null) {
            // If this is a shell, update it before we move on.
            if (firstViewableEntity.isShell()) {
                try {
                    EntityRefreshOperation op = firstViewableEntity.refresh();

                    op.waitForCompletion();
                    // A refresh that ends in any state but COMPLETED fails the whole top-level
                    // update.
                    if (!op.getState().equals(OperationState.COMPLETED)) {
                        throw new Exception("Failed to update first top level entity");
                    }
                }
                catch (InterruptedException e) {
                    throw new Exception("Entity update was interrupted", e);
                }
                catch (OperationException e) {
                    throw new Exception("Entity update didn't start correctly", e);
                }
            }
        }
    }

    /**
     * Returns the first element, in list order, that is a collection or an article, and null when
     * elementsDescriptor is null or no element qualifies.
     */
    private ContentDescriptor getFirstViewableContentDescriptor(ElementsDescriptor elementsDescriptor)
    {
        if (elementsDescriptor != null) {
            for (ContentDescriptor descriptor : elementsDescriptor.elements)
            {
                if (descriptor instanceof CollectionDescriptor || descriptor instanceof ArticleDescriptor) {
                    return descriptor;
                }
            }
        }

        return null;
    }
}
