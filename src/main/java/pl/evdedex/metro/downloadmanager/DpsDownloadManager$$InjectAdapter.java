/*
 * Dagger binding for the download manager. It provides instances and fills their injected fields.
 * The linker first resolves the bindings for the runnable factory and the logging service in
 * attach. getDependencies then reports them as member dependencies. get and injectMembers read
 * them to build and fill a manager. The true constructor flag marks the binding as
 * singleton-scoped, which matches the class's @Singleton.
 */
package pl.evdedex.metro.downloadmanager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.metro.logging.LoggingService;

public final class DpsDownloadManager$$InjectAdapter extends Binding<DpsDownloadManager> implements MembersInjector<DpsDownloadManager>, Provider<DpsDownloadManager> {
  private Binding<DpsDownloadRunnableFactory> _downloadRunnableFactory;
  private Binding<LoggingService> _loggingService;

  /**
   * The first key is used for provisioning and the "members/" key for field injection. Both name
   * the same class.
   */
  public DpsDownloadManager$$InjectAdapter() {
    super("pl.evdedex.metro.downloadmanager.DpsDownloadManager", "members/pl.evdedex.metro.downloadmanager.DpsDownloadManager", true, DpsDownloadManager.class);
  }

  @Override
  public void attach(Linker linker) {
    // Both bindings are requested by fully qualified key, with the manager class named as the
    // requester. They are only usable after the linker has run attach.
    _downloadRunnableFactory = (Binding<DpsDownloadRunnableFactory>) linker.requestBinding("pl.evdedex.metro.downloadmanager.DpsDownloadRunnableFactory", DpsDownloadManager.class, getClass().getClassLoader());
    _loggingService = (Binding<LoggingService>) linker.requestBinding("pl.evdedex.metro.logging.LoggingService", DpsDownloadManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_downloadRunnableFactory);
    injectMembersBindings.add(_loggingService);
  }

  @Override
  public DpsDownloadManager get() {
    DpsDownloadManager result = new DpsDownloadManager();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DpsDownloadManager object) {
    // Each get call defers to the linked binding, so a singleton dependency yields the same shared
    // instance every time.
    object._downloadRunnableFactory = _downloadRunnableFactory.get();
    object._loggingService = _loggingService.get();
  }

}
