package com.ralnotor.troposphere.core.controllers;

import android.view.View;

import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A controller whose settings live in a mod object of type M, made when the controller is set up
 * (with the controller when M's constructor takes it) and filled from its @Config fields.
 */
public abstract class ModController<V extends View, M> extends BaseController<V> {
    private M mod;

    public ModController(NavigationManager manager) {
        super(manager);
    }

    public M getMod() {
        return mod;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void configure(Object target) {
        super.configure(target);
        if (target != this) return;
        Type type = getClass().getGenericSuperclass();
        while (!(type instanceof ParameterizedType
                && ((ParameterizedType) type).getRawType() == ModController.class)) {
            type = ((Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type))
                    .getGenericSuperclass();
        }
        Type modType = ((ParameterizedType) type).getActualTypeArguments()[1];
        try {
            mod = (M) newPart((Class<?>) modType);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make the mod of " + getClass(), e);
        }
        super.configure(mod);
    }
}
