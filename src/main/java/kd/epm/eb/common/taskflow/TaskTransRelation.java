/*
 * Holds the details of a flow line's transfer relation. Each detail keeps its input and output ids
 * in separate lists, which callers fill through the returned lists.
 */
package kd.epm.eb.common.taskflow;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务转换关系：每行明细的流入组织完成后，流出组织的后置任务才可开始
 */
public class TaskTransRelation {

    private List<Detail> detailList = new ArrayList<>();

    public List<Detail> getDetailList() {
        return detailList;
    }

    public static class Detail {
        private List<Long> inputIds = new ArrayList<>();
        private List<Long> outputIds = new ArrayList<>();

        public List<Long> getInputIds() {
            return inputIds;
        }

        public List<Long> getOutputIds() {
            return outputIds;
        }
    }
}
