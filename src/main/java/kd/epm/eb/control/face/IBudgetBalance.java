package kd.epm.eb.control.face;

import java.math.BigDecimal;

import kd.epm.eb.common.model.Member;

/** The budget balance of one member combination. The flag asks for the display member; here both are the same. */
public interface IBudgetBalance {

    Member getAccount(boolean show);

    Member getPeriod(boolean show);

    Member getYear(boolean show);

    Member getOrgUnit(boolean show);

    Member getVersion(boolean show);

    Member getCurrency(boolean show);

    Member getMember(boolean show, String dimNumber);

    BgControlSetting getSetting();

    BizModel getBizModel();

    BigDecimal getBudget();

    BigDecimal getBalance();

    BigDecimal getAdjustCheckBudget();

    BigDecimal getAdjustCheckBalance();

    boolean getAdjustCheckBeyond();
}
