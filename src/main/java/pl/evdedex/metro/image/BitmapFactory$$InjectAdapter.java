/*
 * Dependency-injection binding for BitmapFactory that both builds instances and fills their five
 * injected fields. attach asks the linker for each dependency's binding by its class-name key, and
 * getDependencies reports all five as members-injection dependencies. get and injectMembers then
 * read the bindings' current values. attach must run before get or injectMembers, whose bindings
 * are null until then.
 */
package pl.evdedex.metro.image;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.content.MemoryManager;
import pl.evdedex.metro.utils.BitmapUtils;
import pl.evdedex.metro.utils.FileUtils;

public final class BitmapFactory$$InjectAdapter extends Binding<BitmapFactory> implements MembersInjector<BitmapFactory>, Provider<BitmapFactory> {
  private Binding<BitmapPool> _bitmapPool;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<MemoryManager> _memoryManager;
  private Binding<SettingsService> _settingService;

  public BitmapFactory$$InjectAdapter() {
    // Registered under both a provide key and a members key, and true marks the binding as a
    // singleton, in line with the class's @Singleton.
    super("pl.evdedex.metro.image.BitmapFactory", "members/pl.evdedex.metro.image.BitmapFactory", true, pl.evdedex.metro.image.BitmapFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each request passes BitmapFactory as the requiring class, along with this adapter's class
    // loader, for looking up the binding.
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("pl.evdedex.metro.utils.FileUtils", pl.evdedex.metro.image.BitmapFactory.class, getClass().getClassLoader());
    _settingService = (Binding<SettingsService>) linker.requestBinding("pl.evdedex.metro.configuration.SettingsService", pl.evdedex.metro.image.BitmapFactory.class, getClass().getClassLoader());
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("pl.evdedex.metro.utils.BitmapUtils", pl.evdedex.metro.image.BitmapFactory.class, getClass().getClassLoader());
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("pl.evdedex.metro.image.BitmapPool", pl.evdedex.metro.image.BitmapFactory.class, getClass().getClassLoader());
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("pl.evdedex.metro.content.MemoryManager", pl.evdedex.metro.image.BitmapFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_settingService);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_bitmapPool);
    injectMembersBindings.add(_memoryManager);
  }

  @Override
  public BitmapFactory get() {
    // Uses the public no-argument constructor and then assigns the fields through injectMembers.
    pl.evdedex.metro.image.BitmapFactory result = new pl.evdedex.metro.image.BitmapFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BitmapFactory object) {
    // Each field is read from its resolved binding at the time of the call.
    object._fileUtils = _fileUtils.get();
    object._settingService = _settingService.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._bitmapPool = _bitmapPool.get();
    object._memoryManager = _memoryManager.get();
  }

}
