/*
 * Creates a fresh OverScroller for the given context, so callers obtain scrollers through an
 * injected object instead of calling new.
 */
package pl.evdedex.metro.utils.factories;

import android.content.Context;
import android.widget.OverScroller;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ScrollerFactory {

    @Inject
    public ScrollerFactory() { }

    public OverScroller createOverScroller(Context context) {
        return new OverScroller(context);
    }
}
