/*
 * Converts between JSON text and Java objects: one method reads a single top-level field with
 * org.json, and the others wrap Gson for bean, list and map conversion. Each Gson method builds a
 * new Gson per call and shares no state, and parse errors are logged at debug level and returned
 * as null instead of thrown.
 */
package com.android.wiimu.utils;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GsonUtil {

    private static String TAG = "GsonUtil";

    /**
     * Returns null for null or empty json, and "" when the field text appears nowhere in json,
     * when json does not parse, or when the key is not a top-level key, since the substring test
     * can also match a value or a nested key. Non-string values come back as text, e.g. {"n":3}
     * gives "3".
     */
    public static String getFieldValue(String json, String filed) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        if (!json.contains(filed)) {
            return "";
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            return jsonObject.getString(filed);
        } catch (JSONException e) {
            Log.d(TAG, "GsonUtil --> getFieldValue(): error: "+e.getMessage());
        }

        return "";
    }

    /**
     * JavaBean/list to json
     * @param object
     * @return
     */
    public static String parseBeanToJson(Object object){
        return new Gson().toJson(object);
    }

    /**
     * json to JavaBean/Array[] 推荐使用
     * @param json
     * @param clazz
     * @return
     */
    public static <T> T parseJsonToBean(String json,Class<T> clazz){
        Gson gson = new Gson();
        T t = null;
        try {
            // Any parse or mapping exception is logged and leaves t null, so callers must check
            // for null.
            t = gson.fromJson(json,clazz);
        } catch (Exception e) {
            Log.d(TAG, "GsonUtil --> parseJsonToBean(): error: "+e.getMessage());
        }
        return t;
    }
    /**
     * json to List 推荐使用
     * @param json
     * @param clazz
     * @return
     */
    public static <T> List<T> parseJsonToList(String json,Class<T[]> clazz){
        Gson gson = new Gson();
        List<T> tList = null;
        try {
            // Gson returns a null array for null or empty input, and Arrays.asList then throws, so
            // the catch leaves tList null; otherwise the list is fixed-size and backed by the
            // array.
            T[]  array = gson.fromJson(json,clazz);
            tList = Arrays.asList(array);
        } catch (Exception e) {
            Log.d(TAG, "GsonUtil --> parseJsonToList(): error: "+e.getMessage());
        }
        return tList;
    }
    /**
     * json to List 需要映射对象的时候使用
     * @param json
     * @param type
     * @return
     */
    public static <T> List<T> parseJsonToList(String json, Type type){
        Gson gson = new Gson();
        List<T> tList = null;
        try {
            // type must describe a List, e.g. new TypeToken<List<Foo>>(){}.getType(); the result
            // is assigned to List<T> unchecked.
            tList = gson.fromJson(json,type);
        } catch (Exception e) {
            Log.d(TAG, "GsonUtil --> parseJsonToList(): error: "+e.getMessage());
        }
        return tList;
    }
    /**
     *  json to map
     * @param json
     */
    public static HashMap<String, Object> parseJsonToMap(String json) {
        Gson gson = new Gson();
        Type type = new TypeToken<HashMap<String, Object>>(){}.getType();
        HashMap<String, Object> map = null;
        try {
            // With Object values, Gson's default mapping gives Double for numbers and maps and
            // lists for nested objects and arrays, so {"a":1} maps a to 1.0.
            map = gson.fromJson(json, type);
        } catch (Exception e) {
            Log.d(TAG, "GsonUtil --> parseJsonToMap(): error: "+e.getMessage());
        }
        return map;
    }

}
