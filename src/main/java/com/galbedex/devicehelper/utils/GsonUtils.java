package com.galbedex.devicehelper.utils;

import android.text.TextUtils;

import c.a.b.a0.a;
import c.a.b.a0.b_2;
import c.a.b.a0.c_2;
import c.a.b.f_2;
import c.a.b.g_2;
import c.a.b.v;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GsonUtils {
    public static final GsonUtils INSTANCE = new GsonUtils();

    private GsonUtils() {
    }

    public final String toJson(Object src, Type typeOfSrc) {
        return new f_2().a(src, typeOfSrc);
    }

    public final String object2Json(Object bean) {
        return new f_2().a(bean);
    }

    /**
     * Returns null for null or empty data and also when parsing throws; the exception is only
     * printed, so callers cannot tell these apart.
     */
    public final <T> T covertTypeResultByInterface(String data, Type type, String s) {
        boolean empty = TextUtils.isEmpty(data);
        if (empty) {
            return null;
        }
        Type type2 = new c.a.b.z.a<Map<String, ? extends Object>>() {
        }.getType();
        g_2 eb = new g_2();
        eb.a(type2, new MapTypeAdapter());
        f_2 gson = eb.a();
        Object json = null;
        try {
            json = gson.a(data, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Unchecked cast: a wrong type parameter fails only where the caller uses the result.
        return (T) json;
    }

    public final JSONArray toJsonArray(List<?> datas, Type type) {
        f.w.d.g_2.b(datas, "datas");
        JSONArray array = new JSONArray();
        // Elements whose JSON text is not an object are skipped, so the result can be shorter than
        // datas.
        for (Object bean : datas) {
            try {
                JSONObject jSONObject = new JSONObject(toJson(bean, type));
                array.put(jSONObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    public static final class MapTypeAdapter extends v<Object> {
        @Override
        public void write(c_2 out, Object o) {
            f.w.d.g_2.b(out, "out");
        }

        @Override
        public Object read(a in) {
            f.w.d.g_2.b(in, "in");
            b_2 bb = in.z();
            if (bb != null) {
                switch (bb) {
                    case BEGIN_OBJECT: {
                        // Keys come out in natural string order, not document order; a repeated
                        // key keeps its last value.
                        Map map = new TreeMap();
                        Object object = map;
                        in.d();
                        while (in.p()) {
                            String key = in.w();
                            f.w.d.g_2.a((Object) key, "`in`.nextName()");
                            map.put(key, read(in));
                        }
                        in.l();
                        return object;
                    }
                    case BEGIN_ARRAY: {
                        List arrayList = new ArrayList();
                        Object object = arrayList;
                        in.b();
                        while (in.p()) {
                            arrayList.add(read(in));
                        }
                        in.k();
                        return object;
                    }
                    case STRING: {
                        return in.y();
                    }
                    case NUMBER: {
                        double number = in.t();
                        // Values above Long.MAX_VALUE cannot fit a long and stay Double, e.g.
                        // 1e20.
                        if (number > Long.MAX_VALUE) {
                            return number;
                        }
                        // whole numbers are returned as Long, others as Double
                        long longValue = (long) number;
                        // Example: 3.0 gives 3L and 3.5 gives 3.5. The value was read as a double,
                        // so integers beyond 2^53 arrive already rounded.
                        if (NumberUtil.INSTANCE.isDoubleEqual(number, longValue)) {
                            return longValue;
                        }
                        return number;
                    }
                    case BOOLEAN: {
                        return in.s();
                    }
                    case NULL: {
                        in.x();
                        return null;
                    }
                }
            }
            // Reached for a null token kind or any kind not handled above.
            throw new IllegalStateException();
        }

    }
}
