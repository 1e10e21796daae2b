/*
 * Holds two permission names as string constants for code to reference.
 */
package com.talronia.textenApp;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.talronia.textenApp.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.talronia.txtenapp.permission.MAPS_RECEIVE";
    }
}
