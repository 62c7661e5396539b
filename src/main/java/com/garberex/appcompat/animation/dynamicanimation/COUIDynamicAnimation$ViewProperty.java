/*
 * Names a float property for dynamic animations by passing its name to FloatPropertyCompat,
 * leaving subclasses to supply the value access.
 */
package com.garberex.appcompat.animation.dynamicanimation;

import androidx.dynamicanimation.animation.FloatPropertyCompat;

public abstract class COUIDynamicAnimation$ViewProperty extends FloatPropertyCompat {
    public COUIDynamicAnimation$ViewProperty(String name) {
        super(name);
    }
}
