/*
 * Defines the app's permission name strings as constants grouped in a nested permission class.
 */
package com.garronia.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.garronia.app.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.garronia.app.permission.MAPS_RECEIVE";
    }
}
