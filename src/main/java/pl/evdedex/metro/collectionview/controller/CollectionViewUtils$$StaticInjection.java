/*
 * Fills the static ArticleViewUtils field of CollectionViewUtils, which every instance shares.
 * attach resolves the binding and inject then assigns it, so the field stays null until inject has
 * run.
 */
package pl.evdedex.metro.collectionview.controller;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class CollectionViewUtils$$StaticInjection extends StaticInjection {
  private Binding<ArticleViewUtils> _articleViewUtils;

  @Override public void attach(Linker linker) {
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("pl.evdedex.metro.collectionview.controller.ArticleViewUtils", CollectionViewUtils.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    CollectionViewUtils._articleViewUtils = _articleViewUtils.get();
  }
}
