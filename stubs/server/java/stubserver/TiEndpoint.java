/*
 * Stand-in for the course site's sign-in (not the real service): /api/ti/jwt signs (HS256) a
 * one-minute token for subscriberHashId and returnTo; /api/ti/access?jwt= checks it and serves the
 * site page that returnTo names (content ti/site/<path>.html); a bad or expired token is refused.
 */
package stubserver;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.jsonmap.JSONObject;

final class TiEndpoint implements StubServer.Endpoint {
    private static final String TEXT = "text/plain; charset=utf-8";
    private static final String HEADER = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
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
                String signed = HEADER + "." + b64(claims.getBytes());
                ex.send(200, TEXT, signed + "." + b64(sign(signed)));
            }
        } else if (ex.path().equals("/api/ti/access")) {
            JSONObject claims = verify(ex.param("jwt"));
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

    /** The claims of a token signed here and not expired, else null. */
    private JSONObject verify(String jwt) {
        String[] parts = jwt == null ? new String[0] : jwt.split("\\.");
        if (parts.length != 3 || !parts[0].equals(HEADER)) return null;
        try {
            if (!MessageDigest.isEqual(sign(parts[0] + "." + parts[1]), Base64.getUrlDecoder().decode(parts[2]))) return null;
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            return claims.optLong("exp", 0) > System.currentTimeMillis() / 1000 && claims.get("returnTo") instanceof String ? claims : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private byte[] sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.US_ASCII));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
