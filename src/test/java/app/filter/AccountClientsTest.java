package app.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import api.LoginClient;
import api.LoginRequest;
import api.PurchaseClient;
import api.PurchaseStatus;
import api.PurchaseStatusRequest;

public class AccountClientsTest extends StandInSetup {

    /** The station gives a token for the phone number; the token login gives the term id, once. */
    @Test
    public void phoneNumberLogin() {
        IdRequest id = new IdRequest();
        id.userIdentifier = "09012345678";
        TokenResponse token = (TokenResponse) new TokenClient("https://station.example/SAC/servlet/SacServlet").send(id);
        assertTrue(token.parsed);
        HostRequest host = new HostRequest();
        host.host = token.authToken;
        XmlApiRequest login = new XmlApiRequest("https://auth.example/login/service/checkToken.php", 0);
        LoginResult result = (LoginResult) login.execute(host);
        assertTrue(result.success3);
        assertEquals(200, result.responseCode);
        assertEquals("T100", result.reason);

        LoginResult again = (LoginResult) login.execute(host);
        assertEquals(500, again.responseCode);
        assertEquals("invalid_token", again.message);
        id.userIdentifier = "09000000000";
        assertEquals(401, new TokenClient("https://station.example/SAC/servlet/SacServlet").send(id).responseCode);
    }

    /** Unpaid, the purchase check and the service login fail; paid, login gives token and server, and the line registers. */
    @Test
    public void purchaseLoginAndManagement() {
        PurchaseStatusRequest request = new PurchaseStatusRequest();
        request.termId = "T100";
        PurchaseClient purchase = new PurchaseClient("https://sp.service.example/manage/service/checkPurchase.php");
        PurchaseStatus unpaid = (PurchaseStatus) purchase.send(request);
        assertEquals(200, unpaid.responseCode);
        assertFalse(unpaid.purchased);
        LoginRequest login = new LoginRequest();
        login.termId = "T100";
        login.purchaseData = "order-T100";
        SettingsClient client = new LoginClient("https://sp.service.example/manage/service/login.php", FilterKind.LOGIN);
        assertEquals(500, client.send(login).responseCode);

        server.markPaid("T100");
        PurchaseStatus paid = (PurchaseStatus) purchase.send(request);
        assertTrue(paid.purchased);
        assertEquals(0, paid.resultCode);
        assertEquals(0, paid.contractStatus);
        login.purchaseData = paid.purchaseData;
        FilterState loggedIn = (FilterState) client.send(login);
        assertEquals(200, loggedIn.responseCode);
        ServerInfo info = (ServerInfo) loggedIn.settings;
        assertEquals("key-T100", info.token);
        assertEquals(server.url(), info.host);

        RegistrationRequest management = new RegistrationRequest();
        management.affiliateKey = info.token;
        management.termId = "T100";
        management.contractCode = paid.contractCode;
        management.contractStatus = String.valueOf(paid.contractStatus);
        management.flag = "1";
        assertEquals(200, new FilterXmlCodec(info.host + "/manage/service/registerManagement.php", null, 1).fetch(management).responseCode);
        assertTrue(account.registered);
        assertEquals("1", account.lineFlag);
    }

    /** Subscriber info with the server's Date; an account that is not registered reads as 10. */
    @Test
    public void subscriberInfo() {
        account.registered = true;
        UrlRequest request = new UrlRequest();
        request.url = "T100";
        ContentsResponse contents = (ContentsResponse) new ServiceRequest(BASE + "getContents.php", 0).execute(request);
        assertTrue(contents.valid);
        assertEquals(0, contents.status);
        assertEquals(0, contents.isSubscriber);
        assertEquals("openid-1", contents.openId);
        assertNotNull(contents.dateHeader);
        account.registered = false;
        assertEquals(10, ((ContentsResponse) new ServiceRequest(BASE + "getContents.php", 0).execute(request)).isSubscriber);
    }

    /** Parent login by mail and password; a wrong password gives the reason the screen maps. */
    @Test
    public void parentLogin() {
        ConnectionRequest request = new ConnectionRequest();
        request.serverUrl = "parent@example.com";
        request.userAgent = "secret";
        request.deviceId = "1";
        request.token = "T100";
        ServiceRequest service = new ServiceRequest("https://sp.service.example/manage/service/adminLogin.php", 1);
        assertTrue(((FilterResponse) service.execute(request)).success2);
        request.userAgent = "wrong";
        FilterResponse refused = (FilterResponse) service.execute(request);
        assertFalse(refused.success2);
        assertEquals("login_failure", refused.judge);
    }

    /** The temporary password; a wrong one gives the reason the screen maps. */
    @Test
    public void temporaryPassword() {
        AccountParams params = new AccountParams();
        params.termId = "T100";
        params.password = "1234";
        String url = "https://sp.service.example/manage/service/checkPassword.php";
        assertTrue(((InfoResult) new InfoRequest(url).send(params)).ok);
        params.password = "9999";
        InfoResult refused = (InfoResult) new InfoRequest(url).send(params);
        assertFalse(refused.ok);
        assertEquals("pasword_not_match", refused.reason);
    }
}
