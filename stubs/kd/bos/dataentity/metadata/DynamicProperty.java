// Stands in for the host platform: a property of an entity.
package kd.bos.dataentity.metadata;

public class DynamicProperty {

    private final String name;

    public DynamicProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
