package pl.evdedex.metro.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<BitmapUtils>} used to inject instances of {@code BitmapUtils} that are marked as {@link Inject @Inject}-annotated.
 * @see BitmapUtils
 */
public final class BitmapUtils$$InjectAdapter extends Binding<BitmapUtils>
  implements Provider<BitmapUtils> {

  /**
   * Creates a binding to {@link BitmapUtils BitmapUtils} that is {@link Inject @Inject}-annotated.
   */
  public BitmapUtils$$InjectAdapter() {
    // Keys this binding by the class name. The true flag marks it a singleton, matching @Singleton
    // on BitmapUtils.
    super("pl.evdedex.metro.utils.BitmapUtils", "members/pl.evdedex.metro.utils.BitmapUtils", true, BitmapUtils.class);
  }

  /**
   * Returns a fully-injected instance of {@link BitmapUtils BitmapUtils}.
   * @return a fully-injected instance of {@link BitmapUtils BitmapUtils}.
   */
  @Override
  public BitmapUtils get() {
    // The constructor takes no arguments and the class has no injected fields, so nothing else is
    // set.
    BitmapUtils result = new BitmapUtils();
    return result;
  }

}
