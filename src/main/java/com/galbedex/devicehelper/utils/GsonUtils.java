/*
 * Converts between objects and JSON text with Gson, through a singleton instance. Serialisation
 * builds a fresh Gson on each call. toJsonArray runs each list element through toJson and wraps
 * the text in an org.json JSONObject. covertTypeResultByInterface parses with a Gson that has
 * MapTypeAdapter registered for string-keyed map types, so values read as that type come back as
 * TreeMap, ArrayList, String, Long, Double, Boolean or null. Parse failures are printed and yield
 * null instead of propagating.
 */
package com.galbedex.devicehelper.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class GsonUtils {
    public static final GsonUtils INSTANCE = new GsonUtils();

    private GsonUtils() {
    }

    /**
     * Passing the Type lets Gson serialise by the declared generic type rather than only the
     * runtime class.
     */
    public final String toJson(Object src, Type typeOfSrc) {
        return new Gson().toJson(src, typeOfSrc);
    }

    public final String object2Json(Object bean) {
        return new Gson().toJson(bean);
    }

    /**
     * Returns null for null or empty data, and also when parsing fails; the cast to T is
     * unchecked.
     */
    public final <T> T covertTypeResultByInterface(String data, Type type, String s) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        // The anonymous TypeToken subclass captures the full generic map type, so the adapter is
        // bound to that exact type rather than to raw Map.
        Type mapType = new TypeToken<Map<String, ? extends Object>>() {
        }.getType();
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(mapType, new MapTypeAdapter());
        Gson gson = builder.create();
        Object json = null;
        try {
            // Any exception, including malformed JSON, is only printed, which leaves json null.
            json = gson.fromJson(data, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (T) json;
    }

    public final JSONArray toJsonArray(List<?> datas, Type type) {
        // Throws if datas is null.
        Intrinsics.checkParameterIsNotNull(datas, "datas");
        JSONArray array = new JSONArray();
        for (Object bean : datas) {
            try {
                // An element whose JSON is not an object, such as a bare string or number, makes
                // JSONObject throw and is skipped, so the array can be shorter than the list.
                array.put(new JSONObject(toJson(bean, type)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    public static final class MapTypeAdapter extends TypeAdapter<Object> {
        @Override
        public void write(JsonWriter out, Object o) {
            Intrinsics.checkParameterIsNotNull(out, "out");
        }

        @Override
        public Object read(JsonReader in) throws IOException {
            Intrinsics.checkParameterIsNotNull(in, "in");
            // Peeking picks the branch without consuming anything; each branch then consumes
            // exactly one complete value.
            JsonToken token = in.peek();
            if (token != null) {
                switch (token) {
                    case BEGIN_OBJECT: {
                        // TreeMap sorts keys, so the result is in key order rather than document
                        // order, and a repeated key keeps its last value.
                        Map map = new TreeMap();
                        in.beginObject();
                        while (in.hasNext()) {
                            String key = in.nextName();
                            Intrinsics.checkExpressionValueIsNotNull(key, "`in`.nextName()");
                            // Recursion handles nesting to any depth, each call consuming one
                            // value.
                            map.put(key, read(in));
                        }
                        in.endObject();
                        return map;
                    }
                    case BEGIN_ARRAY: {
                        List arrayList = new ArrayList();
                        in.beginArray();
                        while (in.hasNext()) {
                            arrayList.add(read(in));
                        }
                        in.endArray();
                        return arrayList;
                    }
                    case STRING: {
                        return in.nextString();
                    }
                    case NUMBER: {
                        // Every number is read as double first, so integers above 2^53 may already
                        // have lost precision here.
                        double number = in.nextDouble();
                        // Casting a larger value to long would clamp it to Long.MAX_VALUE, so such
                        // values stay Double.
                        if (number > Long.MAX_VALUE) {
                            return number;
                        }
                        // whole numbers are returned as Long, others as Double
                        long longValue = (long) number;
                        // For example, 3.0 casts to 3 and compares equal, giving Long 3, while 2.5
                        // casts to 2, differs, and stays Double 2.5.
                        if (NumberUtil.INSTANCE.isDoubleEqual(number, longValue)) {
                            return longValue;
                        }
                        return number;
                    }
                    case BOOLEAN: {
                        return in.nextBoolean();
                    }
                    case NULL: {
                        in.nextNull();
                        return null;
                    }
                }
            }
            // Reached for tokens that cannot start a value, such as END_ARRAY, END_OBJECT, NAME or
            // END_DOCUMENT, or when peek returns null.
            throw new IllegalStateException();
        }

    }
}
