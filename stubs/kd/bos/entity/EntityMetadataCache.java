// Stands in for the host platform: reads the product's metadata file, eb-metadata.json.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.DynamicProperty;
import kd.bos.entity.property.LargeTextProp;

public final class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final Map<String, String> SERVICES = new HashMap<>();

    static {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/eb-metadata.json")) {
            JSONObject root = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JSONObject entities = root.getJSONObject("entities");
            for (String name : entities.keySet()) {
                JSONObject entity = entities.getJSONObject(name);
                MainEntityType type = new MainEntityType(name);
                JSONObject props = entity.getJSONObject("properties");
                if (props != null) {
                    for (String prop : props.keySet()) {
                        type.getProperties().put(prop, "largetext".equals(props.getString(prop))
                                ? new LargeTextProp() : new DynamicProperty());
                    }
                }
                JSONObject ops = entity.getJSONObject("operations");
                if (ops != null) {
                    for (String op : ops.keySet()) {
                        type.getOperations().put(op, ops.getObject(op, OperationMeta.class));
                    }
                }
                TYPES.put(name, type);
            }
            JSONObject services = root.getJSONObject("services");
            for (String name : services.keySet()) {
                SERVICES.put(name, services.getString(name));
            }
        } catch (IOException e) {
            throw new IllegalStateException("eb-metadata.json cannot be read", e);
        }
    }

    private EntityMetadataCache() {
    }

    public static synchronized MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, MainEntityType::new);
    }

    /** The business service class that a name given to DispatchServiceHelper reaches. */
    public static String getServiceClassName(String serviceName) {
        return SERVICES.get(serviceName);
    }
}
