/*
 * Stand-in for the course store's order service (not the real one): takes an order posted with a
 * Bearer JWT signed by the app's HMAC secret (client and secret in
 * content/thoughtindustriesstore/order-client.json), and answers status "valid" when the order names a
 * product of content/thoughtindustriesstore/products.json at its price with a transaction, else "invalid".
 */
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.jsonmap.JSONObject;

final class StoreOrderEndpoint implements StubServer.Endpoint {
    private final StubServer server;

    StoreOrderEndpoint(StubServer server) { this.server = server; }

    @Override
    public boolean handle(Exchange ex) throws IOException {
        if (!ex.method().equals("POST")) {
            ex.json(405, new JSONObject("error", "POST an order").toString());
        } else if (!tokenValid(ex.header("Authorization"))) {
            ex.json(401, new JSONObject("error", "bad token").toString());
        } else {
            JSONObject order = new JSONObject(ex.bodyText());
            ex.json(200, new JSONObject("status", orderValid(order) ? "valid" : "invalid").toString());
        }
        return true;
    }

    private boolean tokenValid(String authorization) throws IOException {
        if (authorization == null || !authorization.startsWith("Bearer ")) return false;
        JSONObject client = new JSONObject(server.readText("thoughtindustriesstore/order-client.json"));
        JSONObject claims = Jwt.verify(authorization.substring(7), client.getString("secret").getBytes(StandardCharsets.UTF_8));
        return claims != null && client.getString("client_id").equals(claims.optString("clientId"));
    }

    private boolean orderValid(JSONObject order) throws IOException {
        JSONObject products = new JSONObject(server.readText("thoughtindustriesstore/products.json"));
        boolean bundle = order.containsKey("BundleId");
        JSONObject product = products.getJSONObject(bundle ? "bundles" : "courses").optJSONObject(order.optString(bundle ? "BundleId" : "CourseId"));
        Object price = order.get("PurchasePrice");
        return product != null && price instanceof Number
                && Math.abs(((Number) price).doubleValue() - ((Number) product.get("Price")).doubleValue()) < 0.005
                && !order.optString("AppTransactionId", "").isEmpty()
                && !order.optString("AppTransactionDetail", "").isEmpty()
                && "Android".equals(order.optString("Platform"));
    }
}
