package pl.evdedex.metro.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<DatabaseUtils>} used to inject instances of {@code DatabaseUtils} that are marked as {@link Inject @Inject}-annotated.
 * @see DatabaseUtils
 */
public final class DatabaseUtils$$InjectAdapter extends Binding<DatabaseUtils>
  implements Provider<DatabaseUtils> {

  /**
   * Creates a binding to {@link DatabaseUtils DatabaseUtils} that is {@link Inject @Inject}-annotated.
   */
  public DatabaseUtils$$InjectAdapter() {
    // Keys this binding by the class name. The true flag marks it a singleton, matching @Singleton
    // on DatabaseUtils.
    super("pl.evdedex.metro.utils.DatabaseUtils", "members/pl.evdedex.metro.utils.DatabaseUtils", true, DatabaseUtils.class);
  }

  /**
   * Returns a fully-injected instance of {@link DatabaseUtils DatabaseUtils}.
   * @return a fully-injected instance of {@link DatabaseUtils DatabaseUtils}.
   */
  @Override
  public DatabaseUtils get() {
    // The constructor takes no arguments and the class has no injected fields, so nothing else is
    // set.
    DatabaseUtils result = new DatabaseUtils();
    return result;
  }

}
