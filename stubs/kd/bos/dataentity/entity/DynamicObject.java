// Stand-in for the host platform's record class: only the members that this project calls.
package kd.bos.dataentity.entity;

import java.util.Date;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

/**
 * One record; a dotted name such as "calpolicy.id" walks into the referenced record.
 */
public class DynamicObject {

    private final JSONObject values;

    public DynamicObject(JSONObject values) {
        this.values = values;
    }

    public Object get(String name) {
        Object value = values;
        for (String part : name.split("\\.")) {
            value = value instanceof JSONObject ? ((JSONObject) value).get(part) : null;
        }
        return value;
    }

    public long getLong(String name) {
        Long value = TypeUtils.castToLong(get(name));
        return value == null ? 0L : value;
    }

    public String getString(String name) {
        return TypeUtils.castToString(get(name));
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(TypeUtils.castToBoolean(get(name)));
    }

    public Date getDate(String name) {
        return TypeUtils.castToDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof JSONObject ? new DynamicObject((JSONObject) value) : null;
    }
}
