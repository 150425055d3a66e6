/*
 * Dagger binding that supplies LayoutCardTemplate instances through the package-private
 * no-argument constructor, with no member injection.
 */
package pl.evdedex.metro.model.joins;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class LayoutCardTemplate$$InjectAdapter extends Binding<LayoutCardTemplate> implements Provider<LayoutCardTemplate> {

  public LayoutCardTemplate$$InjectAdapter() {
    super("pl.evdedex.metro.model.joins.LayoutCardTemplate", "members/pl.evdedex.metro.model.joins.LayoutCardTemplate", false, LayoutCardTemplate.class);
  }

  @Override
  public LayoutCardTemplate get() {
    // That constructor marks the instance as already persisted.
    LayoutCardTemplate result = new LayoutCardTemplate();
    return result;
  }

}
