/*
 * Stand-in for the Elasticsearch full-text search back end: not the real service. Searches the
 * titled entries of content/search/index.json ({"entries": [{title, section, url}]}) and answers
 * in Elasticsearch's shapes:
 *   POST /search/_suggest  {"<name>": {"prefix": p, "completion": {"size": n}}} -> "<name>": [{text,
 *                          options: [{text, _source}]}]; an entry is suggested when its title, from
 *                          its start or a word's, starts with p;
 *   POST /search/_search   {from, size, query} -> {hits: {total: {value}, hits: [{_source}]}};
 *   POST /search/_msearch  newline-delimited header and query lines -> {responses: [...]}.
 * Queries: bool (must/filter, object or list), match {field: text | {query, operator}} (the
 * title is searched word-prefix wise, as an edge n-gram field), term {field: value}, match_all.
 * A body that is not such JSON gets 400.
 */
package stubserver;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public final class ElasticSearchEndpoint implements StubServer.Endpoint {
    private final StubServer server;

    public ElasticSearchEndpoint(StubServer server) {
        this.server = server;
    }

    @Override
    public boolean handle(Exchange ex) throws IOException {
        String action = ex.path().substring(ex.path().lastIndexOf('/') + 1);
        JSONArray entries = new JSONObject(server.readText("search/index.json")).getJSONArray("entries");
        JSONObject answer;
        try {
            switch (action) {
                case "_suggest": answer = suggest(new JSONObject(ex.bodyText()), entries); break;
                case "_search": answer = search(new JSONObject(ex.bodyText()), entries); break;
                case "_msearch": answer = msearch(ex.bodyText(), entries); break;
                default: return false;
            }
        } catch (RuntimeException e) {
            ex.json(400, new JSONObject("error", new JSONObject("type", "parsing_exception", "reason", String.valueOf(e.getMessage())), "status", 400).toString());
            return true;
        }
        ex.json(200, answer.toString());
        return true;
    }

    private static JSONObject suggest(JSONObject body, JSONArray entries) {
        JSONObject answer = new JSONObject("_shards", new JSONObject("total", 1, "successful", 1, "failed", 0));
        for (String name : body.keySet()) {
            JSONObject suggester = body.getJSONObject(name);
            String prefix = suggester.getString("prefix").toLowerCase(Locale.ROOT);
            int size = suggester.searchInt("completion.size", 5);
            JSONArray options = new JSONArray();
            for (Object o : entries) {
                JSONObject entry = (JSONObject) o;
                String title = entry.getString("title").toLowerCase(Locale.ROOT);
                // A title matches when any of its words starts with the prefix, while
                // Elasticsearch's completion suggester matches from the input's start. Options
                // come in index order with a fixed score of 1.0, not ranked by weight.
                if (options.size() < size && title.matches("(?s)(.*[^\\p{L}\\p{N}])?" + Pattern.quote(prefix) + ".*")) {
                    options.add(new JSONObject("text", entry.getString("title"), "_score", 1.0, "_source", entry));
                }
            }
            answer.put(name, new JSONArray(List.of(new JSONObject("text", prefix, "offset", 0, "length", prefix.length(), "options", options))));
        }
        return answer;
    }

    private static JSONObject search(JSONObject body, JSONArray entries) {
        int from = body.optInt("from", 0), size = body.optInt("size", 10);
        JSONObject query = body.optJSONObject("query");
        JSONArray hits = new JSONArray();
        int total = 0;
        for (Object o : entries) {
            JSONObject entry = (JSONObject) o;
            if (query != null && !matches(entry, query)) continue;
            // Hits keep index order with a fixed score of 1.0 instead of relevance ranking. The
            // total is always exact ("eq"), while Elasticsearch by default stops counting at 10000
            // and reports "gte".
            if (total >= from && hits.size() < size) hits.add(new JSONObject("_index", "content", "_id", String.valueOf(entries.indexOf(o)), "_score", 1.0, "_source", entry));
            total++;
        }
        return new JSONObject("took", 1, "timed_out", false, "hits",
                new JSONObject("total", new JSONObject("value", total, "relation", "eq"), "max_score", total > 0 ? 1.0 : null, "hits", hits));
    }

    private static JSONObject msearch(String body, JSONArray entries) {
        JSONArray responses = new JSONArray();
        String[] lines = body.split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().isEmpty()) continue;
            new JSONObject(lines[i]);
            // Only a header with no line after it fails here. A body whose last line lacks the
            // trailing newline is accepted, which Elasticsearch rejects.
            if (++i >= lines.length) throw new IllegalArgumentException("The msearch request must be terminated by a newline [\n]");
            JSONObject response = search(new JSONObject(lines[i]), entries);
            response.put("status", 200);
            responses.add(response);
        }
        return new JSONObject("took", 1, "responses", responses);
    }

    private static boolean matches(JSONObject entry, JSONObject query) {
        for (String type : query.keySet()) {
            Object spec = query.get(type);
            switch (type) {
                case "match_all": break;
                case "bool":
                    // should and must_not clauses are ignored here, while Elasticsearch applies
                    // them.
                    for (String clause : new String[]{"must", "filter"}) {
                        Object sub = ((JSONObject) spec).get(clause);
                        for (Object q : sub instanceof JSONArray ? (JSONArray) sub : sub == null ? new JSONArray() : new JSONArray(List.of(sub))) {
                            if (!matches(entry, (JSONObject) q)) return false;
                        }
                    }
                    break;
                case "match":
                    for (String field : ((JSONObject) spec).keySet()) {
                        Object m = ((JSONObject) spec).get(field);
                        String text = m instanceof JSONObject ? ((JSONObject) m).getString("query") : String.valueOf(m);
                        boolean and = m instanceof JSONObject && "and".equalsIgnoreCase(((JSONObject) m).optString("operator"));
                        boolean any = false, all = true;
                        for (String word : words(text)) {
                            boolean found = wordsStartWith(entry.optString(field, ""), word);
                            any |= found;
                            all &= found;
                        }
                        if (!(and ? all && any : any)) return false;
                    }
                    break;
                case "term":
                    for (String field : ((JSONObject) spec).keySet()) {
                        if (!String.valueOf(((JSONObject) spec).get(field)).equals(entry.optString(field))) return false;
                    }
                    break;
                default: throw new IllegalArgumentException("unknown query [" + type + "]");
            }
        }
        return true;
    }

    private static boolean wordsStartWith(String text, String prefix) {
        for (String word : words(text)) if (word.startsWith(prefix)) return true;
        return false;
    }

    private static String[] words(String text) {
        String t = text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
        return t.isEmpty() ? new String[0] : t.split(" ");
    }
}
