/*
 * Dagger binding that both builds and injects ArticleViewUtils. get creates an instance with the
 * no-argument constructor, then fills _executor from the BackgroundExecutor binding that attach
 * resolved through the linker. getDependencies reports the executor as a members dependency.
 * attach must have run before get or injectMembers, because the binding field starts null.
 */
package pl.evdedex.metro.collectionview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;

public final class ArticleViewUtils$$InjectAdapter extends Binding<ArticleViewUtils> implements MembersInjector<ArticleViewUtils>, Provider<ArticleViewUtils> {
  private Binding<BackgroundExecutor> _executor;

  public ArticleViewUtils$$InjectAdapter() {
    // Gives both a provide key and a members key, so this adapter can construct as well as inject;
    // true marks the binding as a singleton, matching @Singleton on the class.
    super("pl.evdedex.metro.collectionview.controller.ArticleViewUtils", "members/pl.evdedex.metro.collectionview.controller.ArticleViewUtils", true, ArticleViewUtils.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(final Linker linker) {
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.evdedex.metro.utils.concurrent.BackgroundExecutor", ArticleViewUtils.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_executor);
  }

  @Override
  public ArticleViewUtils get() {
    final ArticleViewUtils result = new ArticleViewUtils();
    // The constructor leaves _executor unset, so every instance from get is injected before it is
    // returned.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(final ArticleViewUtils object) {
    object._executor = _executor.get();
  }
}
