// Stand-in for the Facebook SDK 3.x (sign-in service): the graph that the stand-in holds in memory
// in place of the server. It is empty until a run or a test fills it:
//   put("/me", object), put("/<id>", object)  an object, the answer to GET /me or /<id>;
//   add("/<id>/<edge>", entry)                 one more entry of a list such as /<user>/albums,
//                                              /<album>/photos or /<user>/friends;
//   add("/fql?q=" + query, row)                one more answer row of that FQL query (GET /fql
//                                              with the parameter q).
// An object that is not held answers an error; a list that is not held is empty. The parameter
// "fields" keeps only the named fields. Lists come in pages of "limit" entries (25 unless asked)
// with paging.cursors.after and, while more entries remain, paging.next; the parameter "after"
// asks for the page after that cursor. FQL rows come all at once, as the service gave them.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FakeGraph {
    private static final int DEFAULT_PAGE_SIZE = 25;

    private static final Map<String, JSONObject> sObjects = new HashMap<String, JSONObject>();
    private static final Map<String, List<JSONObject>> sLists = new HashMap<String, List<JSONObject>>();

    private FakeGraph() {
    }

    public static synchronized void put(String path, JSONObject object) {
        sObjects.put(key(path), object);
    }

    public static synchronized void add(String path, JSONObject entry) {
        List<JSONObject> entries = sLists.get(key(path));
        if (entries == null) {
            entries = new ArrayList<JSONObject>();
            sLists.put(key(path), entries);
        }
        entries.add(entry);
    }

    public static synchronized void clear() {
        sObjects.clear();
        sLists.clear();
    }

    static synchronized Response resolve(String graphPath, Bundle parameters) {
        String path = key(graphPath);
        String fields = parameters.getString("fields");
        try {
            if (path.equals("fql")) {
                JSONArray data = new JSONArray();
                for (JSONObject row : entries("fql?q=" + parameters.getString("q"))) {
                    data.put(select(row, fields));
                }
                return answer(new JSONObject().put("data", data));
            }

            if (path.indexOf('/') < 0) {
                JSONObject object = sObjects.get(path);
                if (object == null) {
                    return error("no object at " + graphPath);
                }
                return answer(select(object, fields));
            }

            List<JSONObject> entries = entries(path);
            int start = 0;
            String after = parameters.getString("after");
            if (after != null) {
                try {
                    start = Integer.parseInt(after);
                } catch (NumberFormatException e) {
                    return error("bad cursor " + after);
                }
                if (start < 0 || start > entries.size()) {
                    return error("bad cursor " + after);
                }
            }
            int limit = DEFAULT_PAGE_SIZE;
            if (parameters.getString("limit") != null) {
                limit = Integer.parseInt(parameters.getString("limit"));
            }
            int end = Math.min(start + limit, entries.size());

            JSONArray data = new JSONArray();
            for (int i = start; i < end; i++) {
                data.put(select(entries.get(i), fields));
            }
            JSONObject page = new JSONObject().put("data", data);
            if (end > start) {
                // The cursor here is the index of the next entry as a string, such as "25" after
                // the first page of 25, unlike the Graph API's opaque cursors. The next link names
                // a host that nothing here serves.
                JSONObject paging = new JSONObject().put("cursors", new JSONObject().put("after", String.valueOf(end)));
                if (end < entries.size()) {
                    paging.put("next", "https://graph.example/" + path + "?limit=" + limit + "&after=" + end);
                }
                page.put("paging", paging);
            }
            return answer(page);
        } catch (JSONException e) {
            return error(e.getMessage());
        }
    }

    private static String key(String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }

    private static List<JSONObject> entries(String key) {
        List<JSONObject> entries = sLists.get(key);
        return entries != null ? entries : Collections.<JSONObject>emptyList();
    }

    // A copy, so that what the app is handed does not change the graph.
    private static JSONObject select(JSONObject object, String fields) throws JSONException {
        JSONObject copy = new JSONObject(object.toString());
        if (fields == null) {
            return copy;
        }
        JSONObject selected = new JSONObject();
        for (String field : fields.split(",")) {
            if (copy.has(field.trim())) {
                selected.put(field.trim(), copy.get(field.trim()));
            }
        }
        return selected;
    }

    private static Response answer(JSONObject json) {
        return new Response(GraphObject.Factory.create(json), null);
    }

    private static Response error(String message) {
        return new Response(null, new FacebookRequestError(message));
    }
}
