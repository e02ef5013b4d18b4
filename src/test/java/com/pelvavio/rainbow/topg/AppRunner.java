/*
 * Runs tests in Robolectric's sandbox but loads the stubserver package with the ordinary class
 * loader, so StubServer's statics are shared by every test class instead of being copied into each
 * sandbox.
 */
package com.pelvavio.rainbow.topg;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Robolectric, with the stand-in server's classes kept outside the sandbox: one server for the whole JVM. */
public class AppRunner extends RobolectricTestRunner {
    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The parent's configuration is kept for each test method, and only the stubserver
        // exclusion is added.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubserver").build();
    }
}
