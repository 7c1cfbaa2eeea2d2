/*
 * Hands out one shared GnPreinstallation, taken lazily from GnPreinstallationImpl.getInstance;
 * destroying it calls clear and forgets the reference, so the next request fetches the instance
 * again.
 */
package com.obtatec.preinstallation.commom;

/**
 * A factory, used to getGnPreinstallation.
 */
public class FactoryPreinstallation {
    private static GnPreinstallation sGnPreinstallation = null;

    public static GnPreinstallation getGnPreinstallation() {
        if (sGnPreinstallation == null) {
            sGnPreinstallation = GnPreinstallationImpl.getInstance();
        }
        return sGnPreinstallation;
    }
    
    public static void destoryGnPreinstallation() {
        if (sGnPreinstallation != null) {
            sGnPreinstallation.clear();
            sGnPreinstallation = null;
        }
    }
}
