/*
 * Tests ServiceManager under Robolectric against two MockWebServer back ends. Each test registers
 * builders by integer id through ServiceManager.from, then reaches them with getService(id,
 * Api.class). The builder helper points a Builder at a server's /v1/ path, and call enqueues one
 * canned JSON body before executing Api.item. The tests use different ids from one another.
 */
package eu.veldero.ulisse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.GregorianCalendar;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit2.Call;
import retrofit2.http.GET;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {

    interface Api {
        /**
         * The relative path "items" resolves against the base URL ending in /v1/, which gives the
         * /v1/items asserted below.
         */
        @GET("items")
        Call<Item> item();
    }

    static class Item {
        String name;
        /**
         * Gson fills this field, so it shows which date format the back end was built with.
         */
        Date date;
    }

    @Rule public MockWebServer server = new MockWebServer();
    /**
     * A second server lets a test tell which back end answered a call, or keep two caches apart.
     */
    @Rule public MockWebServer other = new MockWebServer();

    private ServiceManager.Builder builder(int id, MockWebServer backEnd) {
        return new ServiceManager.Builder(RuntimeEnvironment.getApplication()).id(id).url(backEnd.url("/v1/").toString());
    }

    /**
     * The response is enqueued before the call executes, so each call uses exactly one queued
     * body.
     */
    private Item call(int id, MockWebServer backEnd, String json) throws IOException {
        backEnd.enqueue(new MockResponse().setBody(json));
        return ServiceManager.getService(id, Api.class).item().execute().body();
    }

    @Test
    public void registeredBackEndAnswersCalls() throws Exception {
        ServiceManager.from(builder(0, server));
        Item item = call(0, server, "{\"name\":\"one\",\"date\":\"2026-01-02T03:04:05.006Z\"}");
        assertEquals("/v1/items", server.takeRequest().getPath());
        assertEquals("one", item.name);
        // 1767323045006 ms is 2026-01-02T03:04:05.006Z, read with the default date handling.
        assertEquals(1767323045006L, item.date.getTime());
        // Under the default format a day/month/year string fails to parse, and Gson's error comes
        // out of execute.
        assertThrows(JsonSyntaxException.class, () -> call(0, server, "{\"date\":\"02/01/2026\"}"));
    }

    @Test
    public void dateFormatAndGsonChangeHowBodiesAreRead() throws Exception {
        ServiceManager.from(builder(10, server).dateFormat("dd/MM/yyyy"));
        ServiceManager.from(builder(11, server).gson(new GsonBuilder().setDateFormat("dd/MM/yyyy").create()));
        for (int id = 10; id <= 11; id++) {
            // dd/MM reads 02/01/2026 as 2 January, and GregorianCalendar's months start at 0, so
            // (2026, 0, 2) is that day at local midnight.
            assertEquals(new GregorianCalendar(2026, 0, 2).getTime(), call(id, server, "{\"date\":\"02/01/2026\"}").date);
        }
    }

    @Test
    public void cacheableResponseReachesServerOnce() throws Exception {
        // 1 << 20 gives a 1 MiB cache.
        Cache cache = new Cache(Files.createTempDirectory("cache").toFile(), 1 << 20);
        ServiceManager.from(builder(20, server));
        ServiceManager.from(builder(21, other).cache(cache));
        for (MockWebServer backEnd : new MockWebServer[] {server, other}) {
            backEnd.enqueue(new MockResponse().setBody("{}").setHeader("Cache-Control", "max-age=60"));
        }
        for (int i = 0; i < 2; i++) {
            ServiceManager.getService(20, Api.class).item().execute();
            ServiceManager.getService(21, Api.class).item().execute();
        }
        // Each back end got two calls but one queued response. The server without cache() still
        // saw only one request, so its second call was served from a default cache.
        assertEquals(1, server.getRequestCount());
        assertEquals(1, cache.hitCount());
        // Two builders that do not call cache() get equal caches on the OkHttpClient that create()
        // uses as its call factory.
        assertEquals(((OkHttpClient) builder(22, server).create().callFactory()).cache(), ((OkHttpClient) builder(20, other).create().callFactory()).cache());
    }

    @Test
    public void interceptorsActOnEachRequest() throws Exception {
        // Both the application interceptor and the network interceptor add their header to the
        // request the server records.
        ServiceManager.from(builder(30, server)
                .interceptor(chain -> chain.proceed(chain.request().newBuilder().header("App", "1").build()))
                .networkInterceptor(chain -> chain.proceed(chain.request().newBuilder().header("Net", "2").build())));
        call(30, server, "{}");
        RecordedRequest request = server.takeRequest();
        assertEquals("1", request.getHeader("App"));
        assertEquals("2", request.getHeader("Net"));
    }

    @Test
    public void createGivesRetrofitWithoutRegistering() throws Exception {
        ServiceManager.from(builder(40, server));
        other.enqueue(new MockResponse().setBody("{\"name\":\"created\"}"));
        // create() returns a Retrofit without registering it, so id 40 stays bound to server even
        // though this builder points at other.
        assertEquals("created", builder(40, other).create().create(Api.class).item().execute().body().name);
        assertEquals("registered", call(40, server, "{\"name\":\"registered\"}").name);
    }

    @Test
    public void backEndsAreKeptById() throws Exception {
        ServiceManager.from(builder(3, other));
        ServiceManager.from(builder(1, server));
        assertEquals("three", call(3, other, "{\"name\":\"three\"}").name);
        assertEquals("one", call(1, server, "{\"name\":\"one\"}").name);
        // Removing id 3 leaves id 1 answering; the order of registration plays no part.
        ServiceManager.remove(3);
        assertEquals("one", call(1, server, "{\"name\":\"one\"}").name);
    }
}
