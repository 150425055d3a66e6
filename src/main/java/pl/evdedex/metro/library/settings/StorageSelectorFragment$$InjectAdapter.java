/*
 * Dagger binding that lets the object graph create StorageSelectorFragment and fill its four
 * @Inject fields. attach resolves each field's binding through the Linker, getDependencies lists
 * them as members-injection dependencies, and injectMembers assigns the resolved values. get pairs
 * the no-argument constructor with injectMembers. Nothing here works until attach has filled the
 * four binding fields.
 */
package pl.evdedex.metro.library.settings;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.metro.utils.FileUtils;
import pl.evdedex.metro.utils.PreferencesService;
import pl.evdedex.metro.utils.StorageUtils;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;

/**
 * A Binding representing an injectable type.
 * Code-gend by dagger.
 */
public final class StorageSelectorFragment$$InjectAdapter 
  extends Binding<StorageSelectorFragment>
  implements MembersInjector<StorageSelectorFragment>, Provider<StorageSelectorFragment> {
  /**
   * Resolved bindings, one per injected fragment field, null until attach.
   */
  private Binding<BackgroundExecutor> _executor;
  private Binding<StorageUtils> _storageUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<PreferencesService> _preferencesService;

  public StorageSelectorFragment$$InjectAdapter() {
    // The false singleton flag means every get call yields a separate dialog fragment.
    super("pl.evdedex.metro.library.settings.StorageSelectorFragment", "members/pl.evdedex.metro.library.settings.StorageSelectorFragment", false, StorageSelectorFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified class names and must match how each type is bound in the graph.
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.evdedex.metro.utils.concurrent.BackgroundExecutor", StorageSelectorFragment.class, getClass().getClassLoader());
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("pl.evdedex.metro.utils.StorageUtils", StorageSelectorFragment.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("pl.evdedex.metro.utils.FileUtils", StorageSelectorFragment.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("pl.evdedex.metro.utils.PreferencesService", StorageSelectorFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Field injection only, so getBindings stays empty.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_preferencesService);
  }

  @Override
  public StorageSelectorFragment get() {
    // The constructor also injects through the application graph, so injectMembers then assigns
    // the same fields a second time.
    StorageSelectorFragment result = new StorageSelectorFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(StorageSelectorFragment object) {
    // Assigns straight into the fragment's package-private fields, so their names and visibility
    // must stay in step with this adapter.
    object._executor = _executor.get();
    object._storageUtils = _storageUtils.get();
    object._fileUtils = _fileUtils.get();
    object._preferencesService = _preferencesService.get();
  }
}
