package com.cynelor.laguratihpurwasih;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The device's own managed dialogs (prepared on every show, saved and restored across recreation),
 * in place of ShadowActivity's dialog map. Named in robolectric.properties, so every test class
 * runs with it.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @RealObject private Activity real;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(RealActivity.class, real).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(RealActivity.class, real).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(RealActivity.class, real).removeDialog(id);
    }

    @ForType(Activity.class)
    interface RealActivity {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
