package kd.epm.eb.common.enums;

/** The period granularity a budget control setting controls by. */
public enum BgControlSettingTypeEnum {
    QUARTER("quarter"), HALFYEAR("halfyear"), MONTH("month");

    private final String number;

    BgControlSettingTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
