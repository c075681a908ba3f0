// Stand-in for the host platform's query filter: "=" and "in" conditions, all of which must hold.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        conditions.add(new Object[]{property, cp, value});
    }

    /** Adds the other filter's conditions to this one. */
    public QFilter and(QFilter other) {
        conditions.addAll(other.conditions);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean test(DynamicObject record) {
        for (Object[] condition : conditions) {
            Object value = record.get((String) condition[0]);
            // a reference compared with an id matches the referenced record's id
            String key = String.valueOf(value instanceof JSONObject ? ((JSONObject) value).get("id") : value);
            Collection<?> wanted = "in".equals(condition[1])
                    ? (Collection<?>) condition[2] : Collections.singleton(condition[2]);
            if (wanted.stream().noneMatch(item -> String.valueOf(item).equals(key))) {
                return false;
            }
        }
        return true;
    }
}
