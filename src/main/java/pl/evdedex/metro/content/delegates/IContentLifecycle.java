package pl.evdedex.metro.content.delegates;

import android.view.View;

/**
 * A piece of article content whose loading follows the lifecycle windows. The window calls go to
 * its lifecycle delegate.
 */
public interface IContentLifecycle {

    /** How close the content is to the viewport, farthest first. */
    enum LifecycleState {
        FAR,
        NEAR,
        IN_VIEW
    }

    View getView();

    ContentLifecycleDelegate getContentLifecycle();
}
