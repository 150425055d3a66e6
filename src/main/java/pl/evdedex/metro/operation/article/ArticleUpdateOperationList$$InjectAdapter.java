/*
 * Dagger members-injection binding for ArticleUpdateOperationList. attach asks the linker for the
 * ArticleViewUtils binding and for the members binding of OperationList. getDependencies reports
 * both so the graph can link them. injectMembers sets the object's field and then hands the same
 * object to the supertype binding. attach has to run first, because both binding fields are null
 * until it does.
 */
package pl.evdedex.metro.operation.article;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.metro.collectionview.controller.ArticleViewUtils;
import pl.evdedex.metro.operation.OperationList;

/**
 * A {@link dagger.internal.Binding} for members injection of {@link ArticleUpdateOperationList}.
 */
public final class ArticleUpdateOperationList$$InjectAdapter
    extends Binding<ArticleUpdateOperationList>
    implements MembersInjector<ArticleUpdateOperationList> {
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<OperationList> supertype;

  public ArticleUpdateOperationList$$InjectAdapter() {
    super(null, "members/pl.evdedex.metro.operation.article.ArticleUpdateOperationList", false, ArticleUpdateOperationList.class);
  }

  @Override
  public void attach(Linker linker) {
    _articleViewUtils = (Binding<ArticleViewUtils>)linker.requestBinding("pl.evdedex.metro.collectionview.controller.ArticleViewUtils", ArticleUpdateOperationList.class, getClass().getClassLoader());
    // The "members/" key asks for the superclass's field injector rather than a provider of
    // OperationList instances. That is why injectMembers can pass the same object on to it.
    supertype = (Binding<OperationList>)linker.requestBinding("members/pl.evdedex.metro.operation.OperationList", ArticleUpdateOperationList.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ArticleUpdateOperationList object) {
    object._articleViewUtils = _articleViewUtils.get();
    // The own field is set before the supertype injection runs. Anything OperationList injects is
    // filled in afterwards on the same instance.
    supertype.injectMembers(object);
  }

}
