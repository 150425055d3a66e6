/*
 * Dagger provider that builds the singleton ApplicationDownloadManager through its injected
 * constructor. attach resolves the thread-utility and pin-manager bindings, and get passes their
 * instances to the constructor. The true flag marks the binding singleton, so the graph reuses one
 * manager.
 */
package pl.evdedex.metro.operation.article;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.metro.collectionview.pinning.PinManager;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;

public final class ApplicationDownloadManager$$InjectAdapter extends Binding<ApplicationDownloadManager> implements Provider<ApplicationDownloadManager> {
  private Binding<ThreadUtils> threadUtils;
  private Binding<PinManager> pinManager;

  public ApplicationDownloadManager$$InjectAdapter() {
    super("pl.evdedex.metro.operation.article.ApplicationDownloadManager", "members/pl.evdedex.metro.operation.article.ApplicationDownloadManager", true, ApplicationDownloadManager.class);
  }

  @Override
  public void attach(Linker linker) {
    threadUtils = (Binding<ThreadUtils>) linker.requestBinding("pl.evdedex.metro.utils.concurrent.ThreadUtils", ApplicationDownloadManager.class, getClass().getClassLoader());
    pinManager = (Binding<PinManager>) linker.requestBinding("pl.evdedex.metro.collectionview.pinning.PinManager", ApplicationDownloadManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go into getBindings because they feed the constructor; nothing is added to the members
    // set, since the class declares no injected fields.
    getBindings.add(threadUtils);
    getBindings.add(pinManager);
  }

  @Override
  public ApplicationDownloadManager get() {
    ApplicationDownloadManager result = new ApplicationDownloadManager(threadUtils.get(), pinManager.get());
    return result;
  }

}
