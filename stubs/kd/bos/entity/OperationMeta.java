// Stands in for the host platform: one entity operation of the metadata file.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OperationMeta {

    /** save, delete, submit, audit or none. */
    public String type = "none";
    /** Fields the built-in action of submit and audit sets before it saves. */
    public Map<String, Object> set = new LinkedHashMap<>();
    public List<String> plugins = new ArrayList<>();
    public List<String> validators = new ArrayList<>();
}
