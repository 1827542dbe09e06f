/*
 * Test stand-in for Google Play services, which Robolectric does not have: the app's (and
 * CastButtonFactory's) CastContext.getSharedInstance hands out the Mockito mock that a test set,
 * and fails as without Play services when none is set. The TV is played by mocks of the real
 * Cast classes behind it.
 */
package com.telrifen.amp;

import android.content.Context;

import com.google.android.gms.cast.framework.CastContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CastContext.class)
public class ShadowCastContext {

    static CastContext instance;

    @Implementation
    public static CastContext getSharedInstance(Context context) {
        if (instance == null) throw new IllegalStateException("no Google Play services");
        return instance;
    }
}
