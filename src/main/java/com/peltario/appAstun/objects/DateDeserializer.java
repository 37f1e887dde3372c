/*
 * Gson deserializer that turns a JSON string into a Date. It tries a date-time pattern first and
 * falls back to a date-only pattern. If neither pattern fits, it fails with a message that lists
 * both.
 */
package com.peltario.appAstun.objects;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class DateDeserializer implements JsonDeserializer<java.util.Date> {
    /**
     * The order matters. SimpleDateFormat.parse(String) does not have to consume the whole text,
     * so if the date-only pattern came first it would accept a value that has a time part and
     * silently drop the time.
     */
    private static final String[] DATE_FORMATS = new String[]{
            "dd/MM/yyyy HH:mm:ss",
            "dd/MM/yyyy"
    };

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        for (String format : DATE_FORMATS) {
            try {
                // Builds a new formatter for each attempt, so no formatter state is shared between
                // calls. Locale.US fixes the parsing locale.
                return new SimpleDateFormat(format, Locale.US).parse(json.getAsString());
            } catch (ParseException e) {
                // Se prueba con el siguiente formato
            }
        }
        throw new JsonParseException("Unparseable date: \"" + json.getAsString()
                + "\". Supported formats: " + Arrays.toString(DATE_FORMATS));
    }
}
