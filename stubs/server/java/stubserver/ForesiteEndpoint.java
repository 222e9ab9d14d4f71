/*
 * Stand-in for the Foresite ad-tag service (not the real one): answers the ads known for a site
 * map (smap) from content/ads/foresite.json, to callers whose Authorization header holds its key.
 */
package stubserver;

import java.io.IOException;
import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

final class ForesiteEndpoint implements StubServer.Endpoint {
    private final StubServer server;

    ForesiteEndpoint(StubServer server) { this.server = server; }

    @Override
    public boolean handle(Exchange ex) throws IOException {
        JSONObject data = new JSONObject(server.readText("ads/foresite.json"));
        if (!data.getString("api_key").equals(ex.header("Authorization"))) {
            ex.json(401, new JSONObject("error", "bad api key").toString());
            return true;
        }
        String smap = ex.param("smap");
        JSONArray ads = smap == null ? null : data.getJSONObject("smaps").optJSONArray(smap);
        ex.json(200, new JSONObject("smap", smap, "ads", ads == null ? new JSONArray() : ads).toString());
        return true;
    }
}
