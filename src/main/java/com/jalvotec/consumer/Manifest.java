/*
 * Exposes the C2D_MESSAGE permission name as a constant under Manifest.permission.
 */
package com.jalvotec.consumer;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.jalvotec.consumer.permission.C2D_MESSAGE";
    }
}
