// Stands in for the host platform: a large text property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.DynamicProperty;

public class LargeTextProp extends DynamicProperty {
}
