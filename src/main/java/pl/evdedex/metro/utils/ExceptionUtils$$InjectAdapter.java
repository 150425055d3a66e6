/*
 * Supplies ExceptionUtils to the Dagger graph by constructor injection. attach resolves the
 * NetworkUtils and FileUtils bindings, getDependencies lists them as get-time dependencies, and
 * get passes their current values to the constructor. The true flag makes it a singleton, and
 * because no fields are injected it implements only Provider.
 */
package pl.evdedex.metro.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ExceptionUtils$$InjectAdapter extends Binding<ExceptionUtils> implements Provider<ExceptionUtils> {

  private Binding<NetworkUtils> networkUtils;
  private Binding<FileUtils> fileUtils;

  public ExceptionUtils$$InjectAdapter() {
    super("pl.evdedex.metro.utils.ExceptionUtils", "members/pl.evdedex.metro.utils.ExceptionUtils", true, ExceptionUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("pl.evdedex.metro.utils.NetworkUtils", ExceptionUtils.class, getClass().getClassLoader());
    fileUtils = (Binding<FileUtils>) linker.requestBinding("pl.evdedex.metro.utils.FileUtils", ExceptionUtils.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(networkUtils);
    getBindings.add(fileUtils);
  }

  @Override
  public ExceptionUtils get() {
    ExceptionUtils result = new ExceptionUtils(networkUtils.get(), fileUtils.get());
    return result;
  }

}
