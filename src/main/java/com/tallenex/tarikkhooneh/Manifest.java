package com.tallenex.tarikkhooneh;

/**
 * Groups permission names as constants so code can refer to them without repeating the string.
 */
public final class Manifest {

    static public final class permission {
        /**
         * Permission which gives this app's packageName..C2D_MESSAGE access to
         * receive push notifications for this app.
         */
        public static final String C2D_MESSAGE = "com.tallenex.photoapp.permission.C2D_MESSAGE";
    }
}
