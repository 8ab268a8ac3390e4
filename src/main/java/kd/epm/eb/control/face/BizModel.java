package kd.epm.eb.control.face;

import java.util.List;

import kd.epm.eb.common.model.Dimension;

/** The model a balance belongs to, with its user-defined dimensions. */
public class BizModel {

    private final List<Dimension> userDefinedDimensions;

    public BizModel(List<Dimension> userDefinedDimensions) {
        this.userDefinedDimensions = userDefinedDimensions;
    }

    public List<Dimension> getUserDefinedDimensions() {
        return userDefinedDimensions;
    }
}
