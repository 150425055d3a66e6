/*
 * Injects the file helper into a shared resource purge operation the caller already constructed,
 * then hands it to the base class's members binding so that any members declared higher up are
 * filled as well. The Dagger 1 linker must call attach before the other methods; until then the
 * two binding fields are null and injectMembers would fail.
 */
package pl.evdedex.metro.operation.purge;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.metro.utils.FileUtils;

public final class SharedResourcePurgeOperation$$InjectAdapter extends Binding<SharedResourcePurgeOperation> implements MembersInjector<SharedResourcePurgeOperation> {
  private Binding<FileUtils> _fileUtils;
  private Binding<AbstractPurgeOperation> supertype;

  public SharedResourcePurgeOperation$$InjectAdapter() {
    // The null provide key leaves construction to the caller, who supplies the shared resource,
    // and this binding is not a singleton.
    super(null, "members/pl.evdedex.metro.operation.purge.SharedResourcePurgeOperation", false, pl.evdedex.metro.operation.purge.SharedResourcePurgeOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("pl.evdedex.metro.utils.FileUtils", pl.evdedex.metro.operation.purge.SharedResourcePurgeOperation.class, getClass().getClassLoader());
    supertype = (Binding<AbstractPurgeOperation>) linker.requestBinding("members/pl.evdedex.metro.operation.purge.AbstractPurgeOperation", pl.evdedex.metro.operation.purge.SharedResourcePurgeOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only members bindings are reported, matching what injectMembers uses.
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(pl.evdedex.metro.operation.purge.SharedResourcePurgeOperation object) {
    object._fileUtils = _fileUtils.get();
    // Delegation to the base class comes after this class's own field is set.
    supertype.injectMembers(object);
  }

}
