// Stands in for the host platform: a user's saved settings, kept as rows of bos_usersetting (user, key, value).
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.MemoryStore;

public final class UserConfigServiceHelper {

    private UserConfigServiceHelper() {
    }

    public static String getSetting(long userId, String key) {
        for (DynamicObject row : MemoryStore.find("bos_usersetting", new QFilter("user", "=", userId).and("key", "=", key).toArray())) {
            return row.getString("value");
        }
        return null;
    }
}
