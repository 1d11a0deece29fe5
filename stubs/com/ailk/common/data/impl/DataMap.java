/* Stand-in for the maker's library (not shipped with this project): own code with only the members this project calls. */
package com.ailk.common.data.impl;

import com.ailk.common.data.IData;
import com.alibaba.fastjson.JSON;

import java.util.HashMap;

/**
 * A map that reads and writes its JSON text through fastjson.
 */
public class DataMap extends HashMap<String, Object> implements IData {
    public DataMap() {
    }

    public DataMap(String json) {
        putAll(JSON.parseObject(json));
    }

    @Override
    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    @Override
    public int getInt(String key) {
        Object value = get(key);
        return value == null ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
