package kd.epm.eb.common.reportprocess.entity.domain;

/** 报表过程 eb_reportprocess */
public class ReportProcess {

    private final Long id;
    private final String status;

    public ReportProcess(Long id, String status) {
        this.id = id;
        this.status = status;
    }

    public Long getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }
}
