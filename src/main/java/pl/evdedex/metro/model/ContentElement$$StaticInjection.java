/*
 * Sets the static ContentElement._modelObjectCache that queryByIdFromCache reads. attach resolves
 * the ModelObjectCache binding and must run before inject, which assigns the resulting instance.
 */
package pl.evdedex.metro.model;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import pl.evdedex.metro.persistence.ModelObjectCache;

/**
 * Generated source file, do not modify.
 */
public final class ContentElement$$StaticInjection extends StaticInjection {
    private Binding<ModelObjectCache> _modelObjectCache;

    @Override
    public void attach(Linker linker) {
        _modelObjectCache = (Binding<ModelObjectCache>) linker.requestBinding("pl.evdedex.metro.persistence.ModelObjectCache", ContentElement.class, getClass().getClassLoader());
    }

    @Override
    public void inject() {
        ContentElement._modelObjectCache = _modelObjectCache.get();
    }
}
