package app.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

public class SettingsClientsTest extends StandInSetup {

    private RegistrationRequest registration() {
        RegistrationRequest request = new RegistrationRequest();
        request.affiliateKey = "key-T100";
        request.apps.put("com.example.game", "Game");
        return request;
    }

    /** All rules: each section with its hash, the category servers, popular apps; sent back, the hashes leave them out. */
    @Test
    public void allRules() {
        account.apps.put("com.example.game", new int[]{0, 1, 0});
        account.allowUrls.add("http://school.example/");
        account.blockUrls.add("http://game.example/");
        account.schedules.put("phone", new HashMap<>(Map.of(1, "22,23")));
        account.popular.put("com.example.game", new String[]{"Game", "1", "0", "1", "0"});
        RegistrationRequest request = registration();
        request.needPopular = "1";
        SettingsFetchTask task = new SettingsFetchTask(BASE + "getAllRule.php", null, 0);
        FilterState all = (FilterState) task.fetch(request);
        assertTrue(all.success);
        assertEquals(200, all.responseCode);
        FilterPreset apps = (FilterPreset) all.profiles[0];
        assertEquals("Automatic/NSALL", apps.name);
        assertEquals(new HashSet<>(Arrays.asList("com.example.game")), apps.includedUrls);
        FilterSettings urls = (FilterSettings) all.profiles[1];
        assertEquals("csux.example/category", urls.host);
        assertEquals(Arrays.asList(Uri.parse("http://school.example/")), urls.exceptions);
        assertEquals(Arrays.asList(Uri.parse("http://game.example/")), urls.restrains);
        BlockSettings schedule = (BlockSettings) all.profiles[2];
        assertEquals(Arrays.asList(22, 23), schedule.phoneSchedule.get(1));
        assertEquals(StandInServer.CATEGORY_PASSWORD, ((DeviceCredentials) all.profiles[3]).password);
        assertEquals("com.example.game", ((AppRule) ((UpdateSettings) all.profiles[4]).items.get(0)).getPackageName());
        assertEquals("Game", account.installedApps.get("com.example.game"));

        request.hashApp = apps.label;
        request.hashUrl = urls.accountName;
        request.hashSch = schedule.deviceName;
        FilterState unchanged = (FilterState) task.fetch(request);
        assertFalse(((FilterPreset) unchanged.profiles[0]).enabled);
        assertFalse(((BlockSettings) unchanged.profiles[2]).modified);
    }

    /** A single kind fills FilterState.settings; a 503 body gives the retry interval. */
    @Test
    public void singleKinds() {
        account.apps.put("com.example.game", new int[]{0, 0, 1});
        FilterState app = (FilterState) new SettingsFetchTask(BASE + "getApp.php", FilterKind.APP, 0).fetch(registration());
        assertEquals(new HashSet<>(Arrays.asList("com.example.game")), ((FilterPreset) app.settings).categories);
        account.schedules.put("appli", new HashMap<>(Map.of(6, "9")));
        FilterState schedule = (FilterState) new SettingsFetchTask(BASE + "getSchedule.php", FilterKind.SCHEDULE, 0).fetch(registration());
        assertEquals(Arrays.asList(9), ((BlockSettings) schedule.settings).appSchedule.get(6));

        server.failNext(503, "<parameters><parameter><interval>30</interval></parameter></parameters>");
        FilterState busy = (FilterState) new SettingsFetchTask(BASE + "getUrl.php", FilterKind.URL, 0).fetch(registration());
        assertEquals(503, busy.responseCode);
        assertEquals(30, busy.interval);
    }

    /** The registration id upload and the server host look-up. */
    @Test
    public void registrationIdAndHost() {
        RegistrationIdRequest id = new RegistrationIdRequest();
        id.affiliateKey = "key-T100";
        id.registrationId = "fcm-token";
        assertEquals(200, new SettingsFetchTask(BASE + "sendRegistrationId.php", null, 1).fetch(id).responseCode);
        assertEquals("fcm-token", account.registrationId);
        ParameterRequest host = new ParameterRequest();
        host.affiliateKey = "key-T100";
        FilterState vega = (FilterState) new VegaHostRequest(BASE + "getVegaHost.php", FilterKind.LOGIN).fetch(host);
        assertEquals(server.url(), ((ServerInfo) vega.settings).host);
    }

    /** The child's popular-app choices come back as the account's app list. */
    @Test
    public void popularApps() {
        account.apps.put("com.example.chat", new int[]{1, 0, 0});
        ResultList list = new ResultList();
        list.affiliateKey = "key-T100";
        list.items.add(rule("com.example.game", 0));
        list.items.add(rule("com.example.chat", 1));
        FilterState result = new PopularAppsRequest(BASE + "popularApp.php", null).sendRequest(list);
        assertTrue(result.success);
        FilterPreset preset = (FilterPreset) result.settings;
        assertEquals(new HashSet<>(Arrays.asList("com.example.game")), preset.apps);
        assertTrue(preset.excludedUrls.isEmpty());
        assertTrue(account.blockedApps.contains("com.example.chat"));
    }

    private static AppRule rule(String packageName, int block) {
        AppRule rule = new AppRule();
        rule.setPackageName(packageName);
        rule.addAppName(packageName.substring(12));
        rule.setBlock(block);
        return rule;
    }

    /** A newly installed app is checked; without an answer the reserved apps are allowed offline. */
    @Test
    public void installedAppCheck() {
        account.apps.put("com.example.game", new int[]{0, 1, 0});
        CacheState data = new CacheState();
        data.termId = "T100";
        data.entries = new HashMap<>(Map.of("com.example.game", "Game", "com.example.new", "New"));
        data.keys = new HashSet<>(Arrays.asList("com.example.new"));
        SettingsRequest client = new SettingsRequest(BASE + "checkApp.php", FilterKind.APP, 0);
        FilterSettings2 checked = (FilterSettings2) ((FilterState) client.send(data)).settings;
        assertEquals("Automatic/NSALL", checked.getPreset());
        assertEquals(new HashSet<>(Arrays.asList("com.example.game")), checked.getAllowApps());
        assertEquals(new HashSet<>(Arrays.asList("com.example.game")), checked.getWarnApps());
        assertEquals(new HashSet<>(Arrays.asList("com.example.new")), checked.getDeniedApps());
        assertEquals("New", account.installedApps.get("com.example.new"));

        server.failNext(500, "");
        FilterSettings2 offline = (FilterSettings2) ((FilterState) client.send(data)).settings;
        assertEquals(new HashSet<>(Arrays.asList("com.example.new")), offline.getAllowApps());
        assertTrue(offline.isHashCleared());
    }

    /** The installed-app list and the usage stats are uploaded. */
    @Test
    public void appListAndStatsUpload() {
        CacheState apps = new CacheState();
        apps.accountId = "T100";
        apps.entries = new HashMap<>(Map.of("com.example.game", "Game"));
        assertEquals(200, new FilterXmlCodec(BASE + "sendApp.php", FilterKind.APP, 0).fetch(apps).responseCode);
        assertEquals(Map.of("com.example.game", "Game"), account.installedApps);

        ParamEntry web = new ParamEntry();
        web.text = "http://news.example/";
        web.code = 3;
        TimedEntry app = new TimedEntry();
        app.key = "com.example.game";
        app.data = "Game";
        app.timestamp = 120;
        StatsRequest stats = new StatsRequest();
        stats.accountId = "T100";
        stats.usage = new LinkedHashMap<>();
        stats.usage.put("20240501", new ArrayList<Object>(Arrays.asList(web, app)));
        assertEquals(200, new FilterXmlCodec(BASE + "sendStats.php", null, 2).fetch(stats).responseCode);
        assertEquals(Arrays.asList("20240501 web http://news.example/ 3", "20240501 app com.example.game 120"), account.stats);
    }

    /** A release request is pending (empty reply), then a duplicate; an allowed app is approved; a 500 body gives its reason. */
    @Test
    public void releaseRequests() {
        ProfileResponse request = new ProfileResponse();
        request.affiliateKey = "key-T100";
        request.version = "2.0";
        request.target = FilterKind.APP;
        request.name = "Game";
        request.value = "com.example.game";
        XmlApiRequest client = new XmlApiRequest(BASE + "requestRelease.php", 1);
        assertEquals(0, ((StatusResult) client.execute(request)).status);
        assertEquals(2, ((StatusResult) client.execute(request)).status);
        account.apps.put("com.example.game", new int[3]);
        StatusResult approved = (StatusResult) client.execute(request);
        assertEquals(1, approved.status);
        assertEquals("com.example.game", approved.message);

        server.failNext(500, "<parameters><parameter><reason>decline</reason></parameter></parameters>");
        assertEquals(3, ((StatusResult) client.execute(request)).status);
    }
}
