package pl.evdedex.metro.transition;

import android.transition.Transition;

/**
 * A TransitionListener that ignores every event; subclasses override the ones they need.
 */
public class SimpleTransitionListener implements Transition.TransitionListener {
    @Override public void onTransitionStart(Transition transition) { }
    @Override public void onTransitionEnd(Transition transition) { }
    @Override public void onTransitionCancel(Transition transition) { }
    @Override public void onTransitionPause(Transition transition) { }
    @Override public void onTransitionResume(Transition transition) { }
}
