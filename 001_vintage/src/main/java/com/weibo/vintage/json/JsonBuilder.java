/*
 * Builds one JSON object as text by appending escaped name/value pairs after an opening brace,
 * with commas between them. flip closes the object, so it goes after the last append and before
 * toString. A nested builder must be flipped before it is appended.
 */
package com.weibo.vintage.json;

import org.codehaus.jackson.io.JsonStringEncoder;

/**
 * 构建一个json对象：依次append字段，flip之后toString得到json字符串
 */
public class JsonBuilder {

    private final StringBuilder json;

    /**
     * Stays true until the first field is written, so a comma precedes every field except the
     * first.
     */
    private boolean empty = true;

    public JsonBuilder() {
        json = new StringBuilder("{");
    }

    /**
     * 包装现成的json文本；raw为false时，文本作为json字符串写出
     */
    public JsonBuilder(String json, boolean raw) {
        this.json = new StringBuilder(raw ? json : quote(json));
    }

    public JsonBuilder append(String name, String value) {
        // A null value is written as the JSON null literal, not as a quoted string.
        return appendRaw(name, value == null ? "null" : quote(value));
    }

    public JsonBuilder append(String name, JsonBuilder value) {
        return appendRaw(name, value.toString());
    }

    private JsonBuilder appendRaw(String name, String value) {
        if (!empty) {
            json.append(',');
        }
        empty = false;
        json.append(quote(name)).append(':').append(value);
        return this;
    }

    private static String quote(String value) {
        // Jackson's encoder escapes quotes, backslashes and control characters, so a name or value
        // containing them still yields valid JSON.
        return "\"" + new String(JsonStringEncoder.getInstance().quoteAsString(value)) + "\"";
    }

    public JsonBuilder flip() {
        json.append('}');
        return this;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
