/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.jp.tfsg.google;

public final class Manifest {
    public static final class permission {
        /**
         * 使用C2D_MESSAGE
         */
        public static final String C2D_MESSAGE = "com.jp.tfsg.google.permission.C2D_MESSAGE";
    }
}
