/*
 * Dagger binding that supplies the runnable factory by calling its no-argument constructor. It has
 * no dependencies and no members to inject.
 */
package pl.evdedex.metro.downloadmanager;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class DpsDownloadRunnableFactory$$InjectAdapter extends Binding<DpsDownloadRunnableFactory> implements Provider<DpsDownloadRunnableFactory> {

  public DpsDownloadRunnableFactory$$InjectAdapter() {
    // The true flag makes Dagger treat the factory as a singleton.
    super("pl.evdedex.metro.downloadmanager.DpsDownloadRunnableFactory", "members/pl.evdedex.metro.downloadmanager.DpsDownloadRunnableFactory", true, DpsDownloadRunnableFactory.class);
  }

  @Override
  public DpsDownloadRunnableFactory get() {
    DpsDownloadRunnableFactory result = new DpsDownloadRunnableFactory();
    return result;
  }

}
