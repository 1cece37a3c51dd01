package com.galmevan.android;

import com.galmevan.backend.Backend;

import org.junit.rules.ExternalResource;

/**
 * Starts the backend replacement before each test and points the app at it; stops it after.
 */
public class BackendRule extends ExternalResource {

    private Backend backend;

    @Override
    protected void before() throws Throwable {
        backend = Backend.start();
        System.setProperty("galmevan.server", backend.url());
    }

    @Override
    protected void after() {
        System.clearProperty("galmevan.server");
        backend.stop();
    }

    public Backend get() {
        return backend;
    }
}
