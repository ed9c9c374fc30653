/*
 * Exposes the C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.lantalix;

public final class Manifest {

    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.lantalix.permission.C2D_MESSAGE";
    }
}
