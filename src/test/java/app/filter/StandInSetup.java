package app.filter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import filter.model.FilterRequest;
import standin.StandInServer;

/** Starts the stand-in server and points the app's server setting at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInSetup {
    StandInServer server;

    @Before
    public void startServer() throws IOException {
        server = new StandInServer(0);
        System.setProperty(FilterRequest.SERVER_SETTING, server.url());
    }

    @After
    public void stopServer() {
        System.clearProperty(FilterRequest.SERVER_SETTING);
        server.stop();
    }
}
