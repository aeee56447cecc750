/*
 * Base for the job tests: each test gets a new StubServer from TestApp.start in server, which is
 * stopped after the test.
 */
package com.telvidor.sing;

import org.junit.After;
import org.junit.Before;
import stubserver.StubServer;

/** A job test: each test starts as a new app process beside a fresh stand-in server (TestApp.start). */
public abstract class JobTest {
    protected StubServer server;

    @Before
    public void startApp() throws Exception {
        server = TestApp.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
