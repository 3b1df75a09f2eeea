package com.pelverex.musicsearch.data.bean;

import org.json.JSONObject;

/**  
 * @Title: JsonParser.java 
 * @Package com.pelverex.musicsearch.data.bean 
 * @Description: 解析对象标准接口。 
 */
public interface JsonParser {

    /**
     * Implementations here leave every field unchanged when obj is null.
     */
    public void parseFromJson(JSONObject obj);
}
