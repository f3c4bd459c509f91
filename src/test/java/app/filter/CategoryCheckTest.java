package app.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import filter.model.FilterConfig;
import jp.jalnoren.familysmile.R;
import standin.StandInServer;

public class CategoryCheckTest extends StandInSetup {

    /** The carrier (ilb) server judges by the account's preset; the parent's URL lists come first. */
    @Test
    public void ilbCheck() {
        FilterSettings settings = new FilterSettings();
        settings.host = "csux.example/category";
        settings.password = StandInServer.CATEGORY_PASSWORD;
        settings.preset = "Automatic/JUNIOR";
        settings.exceptions.add(Uri.parse("http://school.example/"));
        settings.restrains.add(Uri.parse("http://news.example/"));
        IlbFilterTask task = new IlbFilterTask(settings, "fs", "key", RuntimeEnvironment.getApplication().getResources());
        FilterConfig adult = task.checkUrl("http://www.adult.example/page ");
        assertTrue(adult.enabled);
        assertEquals(2, adult.mode);
        assertEquals("adult", adult.values.get("judge"));
        assertEquals(1, task.checkUrl("http://game.example/").mode);

        assertEquals(1, task.checkUrl("http://school.example/a").mode);
        FilterConfig restrained = task.checkUrl("http://news.example/b");
        assertEquals(2, restrained.mode);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.block_url_individual_category), restrained.values.get("judge"));
    }

    /** The resolver server judges by the fixed preset; a reply that is not the expected JSON leaves the check disabled. */
    @Test
    public void resolverCheck() {
        DeviceCredentials credentials = new DeviceCredentials();
        credentials.host = "resolver.example/category";
        credentials.password = StandInServer.CATEGORY_PASSWORD;
        HttpsFilterTask task = new HttpsFilterTask(credentials, "fs", "key");
        FilterConfig sns = task.checkUrl("https://m.sns.example/");
        assertTrue(sns.enabled);
        assertEquals(2, sns.mode);
        assertEquals(1, task.checkUrl("https://news.example/").mode);

        server.failNext(200, "<html>busy</html>");
        FilterConfig broken = task.checkUrl("https://news.example/");
        assertFalse(broken.enabled);
        assertEquals(1, broken.mode);
        server.failNext(200, "{\"status\": \"0000\", \"judge\": \"sns\"}");
        FilterConfig spaced = task.checkUrl("https://news.example/");
        assertTrue(spaced.enabled);
        assertEquals("sns", spaced.values.get("judge"));
    }
}
