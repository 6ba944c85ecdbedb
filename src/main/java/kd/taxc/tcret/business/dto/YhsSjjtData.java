/*
 * Groups the three lists the stamp-duty accrual popup uses, namely details, adjustments and
 * records. The setters store the given lists by reference, so later changes to them show through
 * the getters, and an unset list is null.
 */
package kd.taxc.tcret.business.dto;

import java.util.List;

/**
 * 印花税实际计提明细弹窗的数据：规则取数明细、调整信息和调整记录
 */
public class YhsSjjtData {

    private List<YhsSjjtDetail> details;
    private List<YhsSjjtAdjust> adjusts;
    private List<YhsSjjtRecord> records;

    public List<YhsSjjtDetail> getDetails() {
        return details;
    }

    public void setDetails(List<YhsSjjtDetail> details) {
        this.details = details;
    }

    public List<YhsSjjtAdjust> getAdjusts() {
        return adjusts;
    }

    public void setAdjusts(List<YhsSjjtAdjust> adjusts) {
        this.adjusts = adjusts;
    }

    public List<YhsSjjtRecord> getRecords() {
        return records;
    }

    public void setRecords(List<YhsSjjtRecord> records) {
        this.records = records;
    }
}
