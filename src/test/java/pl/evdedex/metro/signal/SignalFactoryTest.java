/*
 * Checks dispatch on a signal made by the app's shared signal factory. A handler added twice still
 * runs once per dispatch, a handler may remove itself while being dispatched, and a removed
 * handler receives nothing afterwards.
 */
package pl.evdedex.metro.signal;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import pl.evdedex.metro.model.PagedChunk;

@RunWith(RobolectricTestRunner.class)
public class SignalFactoryTest {
    @Test
    public void dispatchReachesHandlersOnceAndNotRemovedOnes() {
        SignalFactory.SignalImpl<String> signal = ReflectionHelpers.<SignalFactory>getStaticField(PagedChunk.class, "_signalFactory").createSignal();
        final List<String> got = new ArrayList<String>();
        final Signal.Handler<String> second = data -> got.add("second:" + data);
        Signal.Handler<String> first = new Signal.Handler<String>() {
            @Override
            public void onDispatch(String data) {
                got.add("first:" + data);
                // This handler removes itself during the dispatch of a, so it still gets a but not
                // b.
                signal.remove(this);
            }
        };
        signal.add(first);
        signal.add(second);
        // Adding second a second time does not double it: each dispatch records only one entry for
        // second.
        signal.add(second);
        signal.dispatch("a");
        signal.dispatch("b");
        signal.remove(second);
        signal.dispatch("c");
        // Dispatch c reaches no handler because both handlers have been removed by then.
        assertEquals(List.of("first:a", "second:a", "second:b"), got);
    }
}
