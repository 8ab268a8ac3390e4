package kd.epm.eb.common.applytemplatecolumn;

import com.alibaba.fastjson.annotation.JSONType;

/** A text column; "sourceTextEnum" is the value of the SourceTextEnum that fills it. */
@JSONType(typeName = "text")
public class TextColumn extends BaseColumn {

    private int sourceTextEnum;

    /** Written into the JSON so that the column reads back as a text column. */
    public String getType() {
        return "text";
    }

    public int getSourceTextEnum() {
        return sourceTextEnum;
    }

    public void setSourceTextEnum(int sourceTextEnum) {
        this.sourceTextEnum = sourceTextEnum;
    }
}
