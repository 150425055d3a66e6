/*
 * Binds OperationFactory into a Dagger 1 object graph, serving as both its provider and its
 * members injector. attach must run first: it asks the Linker for one binding per injected field
 * of OperationFactory. getDependencies then reports those bindings to the graph so it can validate
 * and link them. get builds an instance with the no-argument constructor and hands it to
 * injectMembers, which copies a value from each linked binding into the matching package-private
 * field. Every binding field here stays null until attach has run, so calling get or injectMembers
 * earlier fails with a NullPointerException.
 */
package pl.evdedex.metro.operation;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.metro.articlemodel.parser.ArticleManifestXmlReader;
import pl.evdedex.metro.articlemodel.parser.ArticleXmlReader;
import pl.evdedex.metro.articlemodel.parser.FolioXmlReader;
import pl.evdedex.metro.articlemodel.parser.ManifestJsonReader;
import pl.evdedex.metro.collectionview.controller.ArticleViewUtils;
import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.downloadmanager.DpsDownloadManager;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.utils.DatabaseUtils;
import pl.evdedex.metro.utils.DeviceUtils;
import pl.evdedex.metro.utils.FileUtils;
import pl.evdedex.metro.utils.PreferencesService;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;
import pl.evdedex.metro.utils.factories.StreamFactory;

/**
 * A {@code Binding<OperationFactory>} implementation generated for Dagger injection.
 */
public final class OperationFactory$$InjectAdapter extends Binding<OperationFactory> implements MembersInjector<OperationFactory>, Provider<OperationFactory> {
  private Binding<ObjectGraph> _applicationGraph;
  private Binding<DpsDownloadManager> _downloadManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<StreamFactory> _streamFactory;
  private Binding<ArticleXmlReader> _articleXmlReader;
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<ArticleManifestXmlReader> _manifestXmlReader;
  private Binding<ManifestJsonReader> _manifestJsonReader;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SettingsService> _settingsService;
  private Binding<PreferencesService> _preferencesService;
  private Binding<DatabaseUtils> _databaseUtils;
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<SignalFactory> _signalFactory;

  public OperationFactory$$InjectAdapter() {
    // The first key is the one used to look up the provided type and the second is the key for
    // members injection. The flag true marks the binding as a singleton, matching @Singleton on
    // OperationFactory, and the class is given as the object that requires the binding.
    super("pl.evdedex.metro.operation.OperationFactory", "members/pl.evdedex.metro.operation.OperationFactory", true, OperationFactory.class);
  }

  /**
   * Used internally to link bindings/provider together.
   */
  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified type name, so a renamed or moved dependency type must be
    // renamed here too. OperationFactory.class is passed as the requiring object, and this
    // adapter's class loader is used to find the target class.
    _applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", OperationFactory.class, getClass().getClassLoader());
    _downloadManager = (Binding<DpsDownloadManager>) linker.requestBinding("pl.evdedex.metro.downloadmanager.DpsDownloadManager", OperationFactory.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("pl.evdedex.metro.utils.concurrent.ThreadUtils", OperationFactory.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("pl.evdedex.metro.utils.FileUtils", OperationFactory.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("pl.evdedex.metro.utils.DeviceUtils", OperationFactory.class, getClass().getClassLoader());
    _streamFactory = (Binding<StreamFactory>) linker.requestBinding("pl.evdedex.metro.utils.factories.StreamFactory", OperationFactory.class, getClass().getClassLoader());
    _articleXmlReader = (Binding<ArticleXmlReader>) linker.requestBinding("pl.evdedex.metro.articlemodel.parser.ArticleXmlReader", OperationFactory.class, getClass().getClassLoader());
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("pl.evdedex.metro.articlemodel.parser.FolioXmlReader", OperationFactory.class, getClass().getClassLoader());
    _manifestXmlReader = (Binding<ArticleManifestXmlReader>) linker.requestBinding("pl.evdedex.metro.articlemodel.parser.ArticleManifestXmlReader", OperationFactory.class, getClass().getClassLoader());
    _manifestJsonReader = (Binding<ManifestJsonReader>) linker.requestBinding("pl.evdedex.metro.articlemodel.parser.ManifestJsonReader", OperationFactory.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.evdedex.metro.utils.concurrent.BackgroundExecutor", OperationFactory.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("pl.evdedex.metro.configuration.SettingsService", OperationFactory.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("pl.evdedex.metro.utils.PreferencesService", OperationFactory.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("pl.evdedex.metro.utils.DatabaseUtils", OperationFactory.class, getClass().getClassLoader());
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("pl.evdedex.metro.collectionview.controller.ArticleViewUtils", OperationFactory.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("pl.evdedex.metro.signal.SignalFactory", OperationFactory.class, getClass().getClassLoader());
  }

  /**
   * Collects the dependencies of this object used to inject into instances.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All bindings go to injectMembersBindings and none to getBindings, because OperationFactory
    // is built with its no-argument constructor and receives nothing through it.
    injectMembersBindings.add(_applicationGraph);
    injectMembersBindings.add(_downloadManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_articleXmlReader);
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_manifestXmlReader);
    injectMembersBindings.add(_manifestJsonReader);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(_signalFactory);
  }

  /**
   * Returns a new instance of {@code OperationFactory} with its members injected.
   */
  @Override
  public OperationFactory get() {
    // The fields are still null while the constructor runs; they are set only by the injectMembers
    // call that follows.
    OperationFactory result = new OperationFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Injects dependencies into the fields and methods of {@code instance}.
   */
  @Override
  public void injectMembers(OperationFactory object) {
    // Each get on a linked binding yields the instance that binding supplies. The assignments
    // write straight into OperationFactory's package-private fields, which is why this adapter
    // sits in the same package.
    object._applicationGraph = _applicationGraph.get();
    object._downloadManager = _downloadManager.get();
    object._threadUtils = _threadUtils.get();
    object._fileUtils = _fileUtils.get();
    object._deviceUtils = _deviceUtils.get();
    object._streamFactory = _streamFactory.get();
    object._articleXmlReader = _articleXmlReader.get();
    object._folioXmlReader = _folioXmlReader.get();
    object._manifestXmlReader = _manifestXmlReader.get();
    object._manifestJsonReader = _manifestJsonReader.get();
    object._executor = _executor.get();
    object._settingsService = _settingsService.get();
    object._preferencesService = _preferencesService.get();
    object._databaseUtils = _databaseUtils.get();
    object._articleViewUtils = _articleViewUtils.get();
    object._signalFactory = _signalFactory.get();
  }

}
