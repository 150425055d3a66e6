/*
 * Fills the file helper field of an article purge operation that the caller has already built,
 * using the Dagger 1 linker, then passes the same object on to the base class's member injection.
 * attach must run before injectMembers, since both bindings stay null until the linker resolves
 * them.
 */
package pl.evdedex.metro.operation.purge;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.metro.utils.FileUtils;

public final class ArticlePurgeOperation$$InjectAdapter extends Binding<ArticlePurgeOperation> implements MembersInjector<ArticlePurgeOperation> {
  private Binding<FileUtils> _fileUtils;
  private Binding<AbstractPurgeOperation> supertype;

  public ArticlePurgeOperation$$InjectAdapter() {
    // A null provide key means this binding never creates the operation and only injects into an
    // existing instance; it is not a singleton.
    super(null, "members/pl.evdedex.metro.operation.purge.ArticlePurgeOperation", false, pl.evdedex.metro.operation.purge.ArticlePurgeOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("pl.evdedex.metro.utils.FileUtils", pl.evdedex.metro.operation.purge.ArticlePurgeOperation.class, getClass().getClassLoader());
    supertype = (Binding<AbstractPurgeOperation>) linker.requestBinding("members/pl.evdedex.metro.operation.purge.AbstractPurgeOperation", pl.evdedex.metro.operation.purge.ArticlePurgeOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings go in the members set, because nothing here is obtained through a provider.
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(pl.evdedex.metro.operation.purge.ArticlePurgeOperation object) {
    object._fileUtils = _fileUtils.get();
    // Runs after the field is set, so the base class members are filled on the same instance.
    supertype.injectMembers(object);
  }

}
