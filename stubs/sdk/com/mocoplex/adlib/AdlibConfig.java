/*
 * Stand-in for the Adlib ad SDK's AdlibConfig (com.mocoplex.adlib), which no package registry
 * serves. Only the members the app calls. Binding a mediation platform records nothing and loads
 * no class, because this stand-in never mediates an ad.
 */
package com.mocoplex.adlib;

public class AdlibConfig {
    private static final AdlibConfig INSTANCE = new AdlibConfig();

    private AdlibConfig() {
    }

    public static AdlibConfig getInstance() {
        return INSTANCE;
    }

    public void bindPlatform(String platformName, String adapterClassName) {
    }
}
