/*
 * Fills BitmapFactory's static DeviceUtils field. attach resolves the binding from the linker and
 * inject then writes its value into the static field, so attach must come first.
 */
package pl.evdedex.metro.image;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import pl.evdedex.metro.utils.DeviceUtils;

public final class BitmapFactory$$StaticInjection extends StaticInjection {
  private Binding<DeviceUtils> _deviceUtils;

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("pl.evdedex.metro.utils.DeviceUtils", pl.evdedex.metro.image.BitmapFactory.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    pl.evdedex.metro.image.BitmapFactory._deviceUtils = _deviceUtils.get();
  }
}
