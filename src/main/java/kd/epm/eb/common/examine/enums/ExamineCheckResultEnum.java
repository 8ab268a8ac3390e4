/*
 * Lists the possible check outcomes. Each carries a MultiLangEnumBridge holding default text, a
 * resource key and a project, which together give its translated description.
 */
package kd.epm.eb.common.examine.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/** 勾稽检查结果 */
public enum ExamineCheckResultEnum {
    /**
     * Resource keys run from ExamineCheckResultEnum_0 to _4 in declaration order, so a new
     * constant needs its own unused key.
     */
    Pass(new MultiLangEnumBridge("通过", "ExamineCheckResultEnum_0", "epm-eb-common")),
    NoPassIgnore(new MultiLangEnumBridge("不通过，可忽略", "ExamineCheckResultEnum_1", "epm-eb-common")),
    NoPassCanAnnotation(new MultiLangEnumBridge("不通过，需批注", "ExamineCheckResultEnum_2", "epm-eb-common")),
    NoPass(new MultiLangEnumBridge("不通过", "ExamineCheckResultEnum_3", "epm-eb-common")),
    OverRange(new MultiLangEnumBridge("超出容差范围", "ExamineCheckResultEnum_4", "epm-eb-common"));

    private final MultiLangEnumBridge description;

    ExamineCheckResultEnum(MultiLangEnumBridge description) {
        this.description = description;
    }

    public MultiLangEnumBridge getDescription() {
        return description;
    }
}
