/*
 * Exposes one package-scoped permission name as a string constant, grouped under a nested
 * permission class.
 */
package com.fenbedor.cove6production;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.fenbedor.cove6production.permission.C2D_MESSAGE";
    }
}
