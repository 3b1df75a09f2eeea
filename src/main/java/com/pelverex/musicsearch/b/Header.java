/*
 * A name/value pair used for both HTTP headers and form parameters.
 */
package com.pelverex.musicsearch.b;

public class Header {
    public String name;
    public String value;
    public Header(){}
    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }




}
