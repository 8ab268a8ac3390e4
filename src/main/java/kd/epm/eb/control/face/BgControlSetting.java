package kd.epm.eb.control.face;

/** A control setting: a row of eb_bgcontrolsetting (model, bizmodel, settingtype, account, group, beyond). */
public class BgControlSetting {

    private final String settingType;
    private final String group;
    private final boolean beyond;

    public BgControlSetting(String settingType, String group, boolean beyond) {
        this.settingType = settingType;
        this.group = group;
        this.beyond = beyond;
    }

    public String getSettingType() {
        return settingType;
    }

    public String getGroup() {
        return group;
    }

    /** Whether the balance may go below zero. */
    public boolean isBeyond() {
        return beyond;
    }
}
