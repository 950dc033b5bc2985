/*
 * A Robolectric runner whose sandbox class loader does not acquire classes under org.apache.http.
 * Those classes are then loaded from the test classpath jar instead of being instrumented like
 * other classes.
 */
package com.renlelio.wechatrestore;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Robolectric runner for every test and the start: org.apache.http.* comes from httpclient, not android-all's stubs. */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from the default configuration for the method, so its other settings stay.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}
