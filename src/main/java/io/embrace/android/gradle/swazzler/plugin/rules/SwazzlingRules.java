/*
 * Turns swazzling-rules JSON into a SwazzlingRules object through Gson, accepting only objects
 * that carry a "v" key; objects without it count as the old format, trigger a logged warning and
 * yield null.
 */
package io.embrace.android.gradle.swazzler.plugin.rules;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.embrace.android.gradle.swazzler.Logger;

import java.lang.reflect.Type;

@Deprecated
public class SwazzlingRules {

    private static final Logger logger = Logger.newLogger(SwazzlingRules.class);

    static class SwazzlingRulesDeserializer implements JsonDeserializer<SwazzlingRules> {

        @Override
        public SwazzlingRules deserialize(JsonElement json, Type typeofT, JsonDeserializationContext context) throws JsonParseException {
            // Non-object JSON makes getAsJsonObject throw IllegalStateException instead of
            // reaching the key check.
            JsonObject jsonObject = json.getAsJsonObject();
            if (!jsonObject.has("v")) {
                logger.warn("Warning: deprecated swazzling rules detected. The smart swazzling is disabled. Please clean the current swazzling rules and generate new ones to align to the new api.");
                // Null tells the caller that no usable rules were read.
                return null;
            } else {
                @SuppressWarnings("deprecation")
                SwazzlingRules rules = new Gson().fromJson(jsonObject, SwazzlingRules.class);
                return rules;
            }
        }
    }

}
