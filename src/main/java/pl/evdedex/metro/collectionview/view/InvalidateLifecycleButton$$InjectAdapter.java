/*
 * Dagger members-injection binding for InvalidateLifecycleButton. attach asks the linker for the
 * MemoryManager binding by its key, getDependencies reports that binding as a members dependency,
 * and injectMembers writes its value straight into the button's field. attach must run before
 * injectMembers. The direct assignment needs the field to be visible within the package.
 */
package pl.evdedex.metro.collectionview.view;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.metro.content.MemoryManager;

public final class InvalidateLifecycleButton$$InjectAdapter extends Binding<InvalidateLifecycleButton> implements MembersInjector<InvalidateLifecycleButton> {
  private Binding<MemoryManager> _memoryManager;

  public InvalidateLifecycleButton$$InjectAdapter() {
    super(null, "members/pl.evdedex.metro.collectionview.view.InvalidateLifecycleButton", false, InvalidateLifecycleButton.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("pl.evdedex.metro.content.MemoryManager", InvalidateLifecycleButton.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_memoryManager);
  }

  @Override
  public void injectMembers(InvalidateLifecycleButton object) {
    // Each call takes the value from the MemoryManager binding, so it depends on that binding's
    // own scoping.
    object._memoryManager = _memoryManager.get();
  }

}
