/*
 * Describes one apply-template column and is serialized with fastjson; the type key and seeAlso
 * let a JSON list read its text entries back as TextColumn and the rest as BaseColumn.
 * ApplyTemplateHelper turns each column into a table column named f followed by the key, and picks
 * the SQL type from the column's class and dimnumber.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;

import com.alibaba.fastjson.annotation.JSONType;

/** A column of an apply template; "dimnumber" names the dimension whose members the column holds, if any. */
@JSONType(typeKey = "type", seeAlso = {TextColumn.class})
public class BaseColumn implements Serializable {

    // Becomes the table column f<key>, so two columns with the same key would produce the same
    // column name in the CREATE TABLE that ApplyTemplateHelper builds.
    private String key;
    private String title;
    private Integer width;
    private String category;
    // A non-empty value makes ApplyTemplateHelper store a non-text column as a BIGINT member id
    // instead of a DECIMAL(23,10) amount; text columns stay VARCHAR whatever this holds.
    private String dimnumber;
    private boolean ismustinput;
    // New columns start enabled and visible, while ismustinput starts false.
    private boolean enable = true;
    private boolean baseVisible = true;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDimnumber() {
        return dimnumber;
    }

    public void setDimnumber(String dimnumber) {
        this.dimnumber = dimnumber;
    }

    // The getter is named getIsmustinput, so bean-based JSON maps it to the property ismustinput.
    public boolean getIsmustinput() {
        return ismustinput;
    }

    public void setIsmustinput(boolean ismustinput) {
        this.ismustinput = ismustinput;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isBaseVisible() {
        return baseVisible;
    }

    public void setBaseVisible(boolean baseVisible) {
        this.baseVisible = baseVisible;
    }
}
