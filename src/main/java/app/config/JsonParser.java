/*
 * Turns a JSON object plus a parse context into a Snapshot, or throws JSONException.
 */
package app.config;

import parsing.ParseContext;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonParser {
    Snapshot parse(ParseContext context, JSONObject json) throws JSONException;
}
