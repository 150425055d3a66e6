/*
 * Dagger members-only binding for the abstract article download base. It has no provide key
 * because an abstract class cannot be instantiated, and it is reached as a supertype binding.
 * injectMembers sets the logging service and then passes the object to FileListDownloadOperation's
 * members binding, so fields further up the hierarchy are also filled.
 */
package pl.evdedex.metro.operation.article;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.metro.logging.LoggingService;
import pl.evdedex.metro.operation.FileListDownloadOperation;

public final class AbstractArticleDownloadOperation$$InjectAdapter extends Binding<AbstractArticleDownloadOperation> implements MembersInjector<AbstractArticleDownloadOperation> {
  private Binding<LoggingService> _loggingService;
  private Binding<FileListDownloadOperation> supertype;

  public AbstractArticleDownloadOperation$$InjectAdapter() {
    super(null, "members/pl.evdedex.metro.operation.article.AbstractArticleDownloadOperation", false, AbstractArticleDownloadOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _loggingService = (Binding<LoggingService>) linker.requestBinding("pl.evdedex.metro.logging.LoggingService", AbstractArticleDownloadOperation.class, getClass().getClassLoader());
    // The false argument lets FileListDownloadOperation have no injected members without failing
    // the link.
    supertype = (Binding<FileListDownloadOperation>) linker.requestBinding("members/pl.evdedex.metro.operation.FileListDownloadOperation", AbstractArticleDownloadOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(AbstractArticleDownloadOperation object) {
    object._loggingService = _loggingService.get();
    supertype.injectMembers(object);
  }

}
