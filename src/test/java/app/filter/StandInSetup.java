package app.filter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import filter.model.FilterRequest;
import standin.StandInServer;

/** Starts the stand-in server, points the app's server setting at it and seeds one account. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInSetup {
    /** Any host: the server setting keeps only the path. */
    static final String BASE = "https://vega.example/manage/service/";

    StandInServer server;
    StandInServer.Account account;

    @Before
    public void startServer() throws IOException {
        server = new StandInServer(0);
        System.setProperty(FilterRequest.SERVER_SETTING, server.url());
        account = server.account("T100");
        account.phone = "09012345678";
        account.mail = "parent@example.com";
        account.password = "secret";
        account.tempPassword = "1234";
        account.affiliateKey = "key-T100";
    }

    @After
    public void stopServer() {
        System.clearProperty(FilterRequest.SERVER_SETTING);
        server.stop();
    }
}
