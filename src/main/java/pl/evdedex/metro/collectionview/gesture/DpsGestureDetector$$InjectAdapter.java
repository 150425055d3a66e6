package pl.evdedex.metro.collectionview.gesture;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code javax.inject.Provider}-binding for {@link pl.evdedex.metro.collectionview.gesture.DpsGestureDetector DpsGestureDetector}.
 * A {@code javax.inject.Provider} is used when constructor is public and
 * a regular {@code dagger.internal.Binding} won't suffice.
 */
public final class DpsGestureDetector$$InjectAdapter extends Binding<DpsGestureDetector> implements Provider<DpsGestureDetector> {
  private Binding<Context> context;
  private Binding<DpsGestureListener> listener;

  public DpsGestureDetector$$InjectAdapter() {
    // Both keys are set and the singleton flag is true, so the graph constructs one shared
    // instance, matching @Singleton.
    super("pl.evdedex.metro.collectionview.gesture.DpsGestureDetector", "members/pl.evdedex.metro.collectionview.gesture.DpsGestureDetector", true, DpsGestureDetector.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", DpsGestureDetector.class, getClass().getClassLoader());
    listener = (Binding<DpsGestureListener>) linker.requestBinding("pl.evdedex.metro.collectionview.gesture.DpsGestureListener", DpsGestureDetector.class, getClass().getClassLoader());
  }

  /**
   * Returns the binding's transitive dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor arguments go into getBindings, and both must be linked before get() runs.
    getBindings.add(context);
    getBindings.add(listener);
  }

  /**
   * Returns the fully provisioned instance satisfying this binding.
   */
  @Override
  public DpsGestureDetector get() {
    // Builds a new detector on each call; only the singleton flag keeps it to one instance.
    DpsGestureDetector result = new DpsGestureDetector(context.get(), listener.get());
    return result;
  }

}
