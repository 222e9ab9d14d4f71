/*
 * Stand-in for the course site's sign-in (not the real service): /api/ti/jwt signs (HS256) a
 * one-minute token for subscriberHashId and returnTo; /api/ti/access?jwt= checks it and serves the
 * site page that returnTo names (content ti/site/<path>.html); a bad or expired token is refused.
 */
package stubserver;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import org.jsonmap.JSONObject;

final class TiEndpoint implements StubServer.Endpoint {
    private static final String TEXT = "text/plain; charset=utf-8";
    private final StubServer server;
    private final byte[] key = new byte[32];

    TiEndpoint(StubServer server) {
        this.server = server;
        new SecureRandom().nextBytes(key);
    }

    @Override
    public boolean handle(Exchange ex) throws IOException {
        if (ex.path().equals("/api/ti/jwt")) {
            String subscriber = ex.param("subscriberHashId"), returnTo = ex.param("returnTo");
            if (subscriber == null || subscriber.isEmpty() || returnTo == null) {
                ex.send(400, TEXT, "subscriberHashId and returnTo are needed");
            } else {
                JSONObject claims = new JSONObject("sub", subscriber, "returnTo", returnTo,
                        "exp", System.currentTimeMillis() / 1000 + 60);
                ex.send(200, TEXT, Jwt.sign(claims, key));
            }
        } else if (ex.path().equals("/api/ti/access")) {
            JSONObject claims = Jwt.verify(ex.param("jwt"), key);
            if (claims != null && !(claims.get("returnTo") instanceof String)) claims = null;
            String path = claims == null ? null : URI.create(claims.getString("returnTo")).getPath();
            Path page = path != null && path.startsWith("/ti/site/") ? server.file(path + ".html") : null;
            if (claims == null) {
                ex.send(401, TEXT, "bad token");
            } else if (page == null || !Files.isRegularFile(page)) {
                ex.send(404, TEXT, "no page " + path);
            } else {
                ex.send(200, "text/html; charset=utf-8", server.readText(path + ".html").replace("{{subscriber}}", claims.getString("sub")));
            }
        } else {
            return false;
        }
        return true;
    }
}
