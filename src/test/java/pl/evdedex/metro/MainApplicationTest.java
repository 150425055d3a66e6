/*
 * Checks under Robolectric that the running application is the same object its static accessors
 * return. It also checks that the application's object graph fills both instance fields and the
 * static fields of model classes with the same singleton instances. Finally, it checks that the
 * registered lifecycle service reports resumed activities. Private fields are read by name through
 * ReflectionHelpers, so renaming any of them breaks this test.
 */
package pl.evdedex.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import dagger.ObjectGraph;
import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.model.PagedChunk;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.CollectionChunks;
import pl.evdedex.metro.utils.ActivityLifecycleService;
import pl.evdedex.metro.utils.DeviceUtils;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    @Test
    public void graphInjectsFieldsAndStaticsWithSharedSingletons() {
        MainApplication app = MainApplication.getApplication();
        // The static accessor must return the very instance Robolectric created for the test, and
        // the app context must be that same object.
        assertSame(RuntimeEnvironment.getApplication(), app);
        assertSame(app, MainApplication.getAppContext());
        ObjectGraph graph = app.getApplicationGraph();
        SettingsService settings = ReflectionHelpers.getField(app, "_settingsService");
        assertNotNull(settings);

        Collection collection = new Collection();
        graph.inject(collection);
        // Injection stores the graph itself in the collection, so the collection can later inject
        // further objects from the same graph.
        assertSame(graph, ReflectionHelpers.getField(collection, "_applicationGraph"));
        DeviceUtils deviceUtils = ReflectionHelpers.getField(collection, "_deviceUtils");
        // assertSame, not equals: the DeviceUtils injected into the collection must receive the
        // one SettingsService the application holds, not a second instance.
        assertSame(settings, ReflectionHelpers.getField(deviceUtils, "_settingsService"));
        assertSame(ReflectionHelpers.getField(app, "_preferencesService"), ReflectionHelpers.getField(deviceUtils, "_preferencesService"));
        assertNotNull(ReflectionHelpers.getField(deviceUtils, "_resources"));

        // $$StaticInjection classes: the statics come from this graph, and singletons are shared.
        assertSame(settings, ReflectionHelpers.getStaticField(PagedChunk.class, "_settingsService"));
        assertSame(settings, ReflectionHelpers.getStaticField(CollectionChunks.class, "_settingsService"));
        assertSame(ReflectionHelpers.getStaticField(PagedChunk.class, "_signalFactory"), ReflectionHelpers.getStaticField(CollectionChunks.class, "_signalFactory"));
        assertNotNull(ReflectionHelpers.getStaticField(Collection.class, "_persistenceManager"));

        // The lifecycle service it registers tells of each resumed activity.
        List<Activity> resumed = new ArrayList<Activity>();
        // The listener is added after the application has started, so nothing resumed earlier can
        // reach the list.
        ReflectionHelpers.<ActivityLifecycleService>getField(app, "_activityLifecycleService").getActivityResumedSignal().add(resumed::add);
        // setup() takes the new activity through create, start and resume. The list must then hold
        // exactly that one activity, so the signal fired once for it and for no other activity.
        assertEquals(List.of(Robolectric.buildActivity(Activity.class).setup().get()), resumed);
    }
}
