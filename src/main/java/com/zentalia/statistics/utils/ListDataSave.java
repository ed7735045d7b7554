package com.zentalia.statistics.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class ListDataSave {

    /**
     * Reads the JSON list saved under tag in the "LOCAL_CONFIG" preferences. A missing tag gives a
     * new empty list, never null.
     */
    public static <T> List<T> getDataList(Context context, String tag, Class<T> clazz){
        List<T> dataList=new ArrayList<T>();
        SharedPreferences sp = context.getSharedPreferences("LOCAL_CONFIG", Context.MODE_PRIVATE);
        String strJson = sp.getString(tag, null);
        if (strJson == null) {
            return dataList;
        }

        Gson gson = new Gson();
        // The parameterized List type makes Gson build instances of clazz rather than generic
        // maps.
        dataList = gson.fromJson(strJson, TypeToken.getParameterized(List.class, clazz).getType());
        return dataList;
    }


    public static <T> void setDataList(Context context, String tag, List<T> list) {

        SharedPreferences sp = context.getSharedPreferences("LOCAL_CONFIG", Context.MODE_PRIVATE);

        // Null or empty lists are ignored, so an earlier saved list under tag is kept, not
        // cleared.
        if(null==list || list.size()<=0){
            return;
        }else {
            Gson gson = new Gson();
            String strJson = gson.toJson(list);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(tag, strJson);
            editor.apply();
        }

    }


}
