/*
 * Stand-in for the poll back end: not the real service. POST /api/poll/submit with
 * {"Id", "PublicationId", "SubscriberId", "Exam"} stores the exam per poll Id and subscriber;
 * GET /api/poll/results?subscriber_id=&slideshow_id= answers a subscriber who has submitted.
 * Both answer {"Message": {"MessageCode", "Message"}, "Exam"}, each answer of the exam with its
 * AnswerResponses (stored submissions selecting it) and Percentage (of all submissions).
 * Codes: 0 stored, -2 already submitted (the first answers stand), -1 nothing submitted,
 * -3 no question answered. A malformed request gets 400.
 */
package stubserver;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public final class PollEndpoint implements StubServer.Endpoint {
    private final Map<String, Map<String, JSONObject>> submissions = new HashMap<>();

    @Override
    public boolean handle(Exchange ex) throws IOException {
        if (ex.path().equals("/api/poll/submit") && ex.method().equals("POST")) {
            submit(ex);
        } else if (ex.path().equals("/api/poll/results") && ex.method().equals("GET")) {
            results(ex);
        } else {
            return false;
        }
        return true;
    }

    private void submit(Exchange ex) throws IOException {
        JSONObject body;
        boolean answered;
        try {
            body = new JSONObject(ex.bodyText());
            answered = answered(body.getJSONObject("Exam"));
            if (body.get("Id") == null) throw new IllegalArgumentException();
        } catch (RuntimeException e) {
            ex.json(400, new JSONObject("error", "Id and Exam.Questions are required").toString());
            return;
        }
        Map<String, JSONObject> poll = submissions.computeIfAbsent(String.valueOf(body.get("Id")), k -> new LinkedHashMap<>());
        // A logged-out reader sends no id: such submissions share the empty one.
        String subscriber = body.optString("SubscriberId", "");
        JSONObject stored = poll.get(subscriber);
        if (stored != null) {
            answer(ex, -2, "You have already taken part in this poll.", stored, poll.values());
        } else if (!answered) {
            answer(ex, -3, "Please answer at least one question.", null, poll.values());
        } else {
            poll.put(subscriber, body.getJSONObject("Exam"));
            answer(ex, 0, "Thank you for taking part.", body.getJSONObject("Exam"), poll.values());
        }
    }

    private void results(Exchange ex) throws IOException {
        String id = ex.param("slideshow_id");
        if (id == null || id.isEmpty()) {
            ex.json(400, new JSONObject("error", "slideshow_id is required").toString());
            return;
        }
        Map<String, JSONObject> poll = submissions.getOrDefault(id, new HashMap<>());
        String subscriber = ex.param("subscriber_id");
        JSONObject stored = poll.get(subscriber == null ? "" : subscriber);
        if (stored == null) {
            answer(ex, -1, "No answers have been sent for this poll.", null, poll.values());
        } else {
            answer(ex, 0, "Thank you for taking part.", stored, poll.values());
        }
    }

    private static void answer(Exchange ex, int code, String text, JSONObject exam, Collection<JSONObject> all) throws IOException {
        JSONObject out = new JSONObject("Message", new JSONObject("MessageCode", code, "Message", text));
        if (exam != null) {
            JSONObject results = new JSONObject(exam.toString());
            for (JSONObject question : results.getJSONArray("Questions").toJSONList()) {
                for (JSONObject answer : answers(question)) {
                    int n = 0;
                    for (JSONObject other : all) {
                        if (selected(other, question.get("Id"), answer.get("Id"))) n++;
                    }
                    answer.put("AnswerResponses", n);
                    answer.put("Percentage", all.isEmpty() ? 0 : Math.round(100f * n / all.size()));
                }
            }
            out.put("Exam", results);
        }
        ex.json(200, out.toString());
    }

    private static List<JSONObject> answers(JSONObject question) {
        JSONArray answers = question.optJSONArray("Answers");
        return (answers == null ? new JSONArray() : answers).toJSONList();
    }

    private static boolean selected(JSONObject exam, Object questionId, Object answerId) {
        for (JSONObject question : exam.getJSONArray("Questions").toJSONList()) {
            if (!Objects.equals(question.get("Id"), questionId)) continue;
            for (JSONObject answer : answers(question)) {
                if (Objects.equals(answer.get("Id"), answerId)) return answer.optBoolean("IsSelected");
            }
        }
        return false;
    }

    private static boolean answered(JSONObject exam) {
        boolean any = false;
        for (JSONObject question : exam.getJSONArray("Questions").toJSONList()) {
            any |= !question.optString("AnswerText").trim().isEmpty();
            for (JSONObject answer : answers(question)) any |= answer.optBoolean("IsSelected");
        }
        return any;
    }
}
