package com.zentalia.statistics;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with the served Apache HttpClient 4.5 in place of the few legacy org.apache.http classes
 * of Android's framework (android-all): the statistics' S3 client (the served AWS SDK) is built on
 * HttpClient 4.5 and fails to start against the framework's older classes
 * (NoSuchFieldError AllowAllHostnameVerifier.INSTANCE), as it would on a phone.
 */
public class HttpClientRobolectricRunner extends RobolectricTestRunner {

    public HttpClientRobolectricRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Robolectric does not load org.apache.http classes itself, so the HttpClient 4.5 classes
        // on the test classpath are used instead of the framework's older copies.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}
