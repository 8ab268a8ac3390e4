package kd.epm.eb.common.centralapproval;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The central-approval view of a collect bill: the apply bills it collects and the chain of bills they pass. */
public class CentralAppShowInfo {

    private final String billNumber;
    private final Map<Long, String> appBills = new LinkedHashMap<>();

    public CentralAppShowInfo(String billNumber) {
        this.billNumber = billNumber;
    }

    /** Collected apply bill id -> its number. */
    public Map<Long, String> getAppBills() {
        return appBills;
    }

    /** The collected bills' numbers, then the collect bill's own. */
    public List<String> getCentralAppChain() {
        List<String> chain = new ArrayList<>(appBills.values());
        chain.add(billNumber);
        return chain;
    }
}
