// Stand-in for the host platform's data service: an in-memory store of records per entity,
// filled from a JSON data file ({"bos_org": [{...}, ...], ...}). Field lists are not applied.
package kd.bos.servicehelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private static final Map<String, List<DynamicObject>> STORE = new HashMap<>();

    public static void fill(Path dataFile) throws IOException {
        STORE.clear();
        JSONObject data = JSON.parseObject(Files.readString(dataFile));
        for (String entity : data.keySet()) {
            JSONArray records = data.getJSONArray(entity);
            STORE.put(entity, records.stream().map(record -> new DynamicObject((JSONObject) record))
                    .collect(Collectors.toList()));
        }
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return STORE.getOrDefault(entityName, List.of()).stream()
                .filter(record -> Arrays.stream(filters).allMatch(filter -> filter.test(record)))
                .toArray(DynamicObject[]::new);
    }

    /**
     * Nothing is cached in this stub: each call reruns load and returns the first match or null,
     * whereas the platform serves the record from its cache.
     */
    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] records = load(entityName, selectProperties, filters);
        return records.length == 0 ? null : records[0];
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingleFromCache(entityName, null, filters);
    }
}
