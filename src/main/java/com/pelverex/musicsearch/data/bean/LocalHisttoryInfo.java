/*
 * Holds one search string, which HistoryAdapter shows as a row title.
 */
package com.pelverex.musicsearch.data.bean;

public class LocalHisttoryInfo {

    public String searchContent;

    public LocalHisttoryInfo(String content) {
        this.searchContent = content;
    }
}
