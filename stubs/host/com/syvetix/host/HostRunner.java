// Robolectric's runner for the app's runs and tests (not a test), and the entry of the host
// programs (the start, the downloader's example), which it runs under Robolectric. Robolectric instruments the
// framework's classes and so gives android.Manifest.permission an instance field that Android
// doesn't have, which the permission code's reflection over its fields can't read: that one class
// is left as Android has it.
package com.syvetix.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HostRunner extends RobolectricTestRunner {
    private static final String ARGS_PROPERTY = "host.args";

    /** Runs a host program's run() under Robolectric with the command line's arguments. */
    public static void main(Class<?> program, String[] args) {
        System.setProperty(ARGS_PROPERTY, String.join("\n", args));
        Result result = new JUnitCore().run(program);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The command line's arguments, inside run(). */
    public static List<String> args() {
        String given = System.getProperty(ARGS_PROPERTY, "");
        return new ArrayList<>(given.isEmpty() ? List.of() : Arrays.asList(given.split("\n", -1)));
    }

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
