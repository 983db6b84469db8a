package com.peldedex.android.videos;

import com.peldedex.android.videos.standin.StandIn;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The runner of every Robolectric test here. android-all carries a few org.apache.http classes
 * that would win over httpclient inside the sandbox and break https through DefaultHttpClient, so
 * that package is left to the ordinary class loader. The online-service stand-in (stubs/server) is
 * started once per JVM, before the first test, outside the sandbox. After each test the
 * activities it launched are paused (Screens.pauseLaunched).
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        StandIn.startOnce();
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return Lifecycle.class;
    }

    /** Runs in the sandbox, so it reaches the test's own Screens. */
    public static class Lifecycle extends DefaultTestLifecycle {
        @Override
        public void afterTest(java.lang.reflect.Method method) {
            Screens.pauseLaunched();
            super.afterTest(method);
        }
    }
}
