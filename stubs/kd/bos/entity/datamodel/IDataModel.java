// Stands in for the host platform: the data model behind a form.
package kd.bos.entity.datamodel;

public interface IDataModel {

    Object getValue(String key);
}
