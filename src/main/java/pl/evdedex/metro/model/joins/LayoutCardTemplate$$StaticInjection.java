/*
 * Dagger static injection for LayoutCardTemplate: attach requests the PersistenceManager binding
 * from the linker, and inject, which needs attach to have run first, writes it into the static
 * field that getDao reads.
 */
package pl.evdedex.metro.model.joins;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import pl.evdedex.metro.persistence.PersistenceManager;

public final class LayoutCardTemplate$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("pl.evdedex.metro.persistence.PersistenceManager", LayoutCardTemplate.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    LayoutCardTemplate._persistenceManager = _persistenceManager.get();
  }
}
