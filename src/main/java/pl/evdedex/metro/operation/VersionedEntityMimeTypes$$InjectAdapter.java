/*
 * Dependency-free Dagger provider for VersionedEntityMimeTypes. The true constructor flag marks
 * the binding singleton, matching the class annotation, so the graph reuses one instance rather
 * than calling get on every request.
 */
package pl.evdedex.metro.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class VersionedEntityMimeTypes$$InjectAdapter extends Binding<VersionedEntityMimeTypes> implements Provider<VersionedEntityMimeTypes> {

  public VersionedEntityMimeTypes$$InjectAdapter() {
    super("pl.evdedex.metro.operation.VersionedEntityMimeTypes", "members/pl.evdedex.metro.operation.VersionedEntityMimeTypes", true, VersionedEntityMimeTypes.class);
  }

  @Override
  public VersionedEntityMimeTypes get() {
    VersionedEntityMimeTypes result = new VersionedEntityMimeTypes();
    return result;
  }

}
