// Robolectric's runner for the app's runs and tests (not a test). Robolectric instruments the
// framework's classes and so gives android.Manifest.permission an instance field that Android
// doesn't have, which the permission code's reflection over its fields can't read: that one class
// is left as Android has it.
package com.syvetix.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class HostRunner extends RobolectricTestRunner {
    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotInstrumentClass("android.Manifest$permission")
                .build();
    }
}
