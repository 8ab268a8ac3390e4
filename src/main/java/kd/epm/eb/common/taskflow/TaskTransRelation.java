package kd.epm.eb.common.taskflow;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务转换关系：每行明细的流入组织完成后，流出组织的后置任务才可开始
 */
public class TaskTransRelation {

    private Long id;
    private List<Detail> detailList = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<Detail> getDetailList() {
        return detailList;
    }

    public void setDetailList(List<Detail> detailList) {
        this.detailList = detailList;
    }

    public static class Detail {
        private List<Long> inputIds = new ArrayList<>();
        private List<Long> outputIds = new ArrayList<>();

        public List<Long> getInputIds() {
            return inputIds;
        }

        public void setInputIds(List<Long> inputIds) {
            this.inputIds = inputIds;
        }

        public List<Long> getOutputIds() {
            return outputIds;
        }

        public void setOutputIds(List<Long> outputIds) {
            this.outputIds = outputIds;
        }
    }
}
