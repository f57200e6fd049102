/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package lol.shadow.avatars;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=
                "lol.shadow.avatars.app.permission.C2D_MESSAGE";
    }
}
