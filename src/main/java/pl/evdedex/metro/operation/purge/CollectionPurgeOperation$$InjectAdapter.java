/*
 * Wires the file helper into a collection purge operation that was created elsewhere and then lets
 * the AbstractPurgeOperation members binding inject the same instance. The linker has to call
 * attach first, because getDependencies and injectMembers both use the two bindings that attach
 * fills in.
 */
package pl.evdedex.metro.operation.purge;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.metro.utils.FileUtils;

public final class CollectionPurgeOperation$$InjectAdapter extends Binding<CollectionPurgeOperation> implements MembersInjector<CollectionPurgeOperation> {
  private Binding<FileUtils> _fileUtils;
  private Binding<AbstractPurgeOperation> supertype;

  public CollectionPurgeOperation$$InjectAdapter() {
    // With no provide key, this adapter cannot build a collection purge itself; it only injects
    // fields, and it is not a singleton.
    super(null, "members/pl.evdedex.metro.operation.purge.CollectionPurgeOperation", false, pl.evdedex.metro.operation.purge.CollectionPurgeOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("pl.evdedex.metro.utils.FileUtils", pl.evdedex.metro.operation.purge.CollectionPurgeOperation.class, getClass().getClassLoader());
    supertype = (Binding<AbstractPurgeOperation>) linker.requestBinding("members/pl.evdedex.metro.operation.purge.AbstractPurgeOperation", pl.evdedex.metro.operation.purge.CollectionPurgeOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both dependencies are listed for member injection, and none is requested through get.
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(pl.evdedex.metro.operation.purge.CollectionPurgeOperation object) {
    object._fileUtils = _fileUtils.get();
    // Base class injection follows the field assignment on the same object.
    supertype.injectMembers(object);
  }

}
