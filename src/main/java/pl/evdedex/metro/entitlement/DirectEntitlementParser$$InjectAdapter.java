/*
 * Dagger binding for the sign-in XML parser. The class has no injected fields of its own, so
 * member injection is passed to its base parser. attach requests the base class's members binding.
 * getDependencies reports it. get builds a parser with the package-private constructor and runs
 * that base injection.
 */
package pl.evdedex.metro.entitlement;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.metro.utils.BaseXmlParser;

public final class DirectEntitlementParser$$InjectAdapter extends Binding<DirectEntitlementParser> implements MembersInjector<DirectEntitlementParser>, Provider<DirectEntitlementParser> {
  private Binding<BaseXmlParser> supertype;

  public DirectEntitlementParser$$InjectAdapter() {
    super("pl.evdedex.metro.entitlement.DirectEntitlementParser", "members/pl.evdedex.metro.entitlement.DirectEntitlementParser", true, DirectEntitlementParser.class);
  }

  @Override
  public void attach(Linker linker) {
    // The "members/" key asks only for field injection of BaseXmlParser, not for a way to
    // construct one.
    supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/pl.evdedex.metro.utils.BaseXmlParser", DirectEntitlementParser.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override
  public DirectEntitlementParser get() {
    DirectEntitlementParser result = new DirectEntitlementParser();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DirectEntitlementParser object) {
    // Only the inherited fields are filled; there is nothing at this class's level.
    supertype.injectMembers(object);
  }

}
