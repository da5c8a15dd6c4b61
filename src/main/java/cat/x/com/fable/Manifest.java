/*
 * Declares the app's C2D_MESSAGE permission name as a string constant.
 */
package cat.x.com.fable;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "cat.x.com.fable.permission.C2D_MESSAGE";
    }
}
