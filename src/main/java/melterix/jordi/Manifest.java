package melterix.jordi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission name built from the package for cloud push messages.
         */
        public static final String C2D_MESSAGE = "melterix.jordi.permission.C2D_MESSAGE";
    }
}
