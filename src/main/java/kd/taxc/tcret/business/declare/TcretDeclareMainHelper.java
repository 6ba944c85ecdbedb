/*
 * Looks up the declaration-sheet ids already recorded for one organization, tax office and
 * declaration month, and delegates the record query to PbtDeclareUtil.
 */
package kd.taxc.tcret.business.declare;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;

/**
 * 财产和行为税申报主记录
 */
public class TcretDeclareMainHelper {

    /**
     * 组织、税务机关在申报月份已有申报记录的申报表id
     */
    public static List<Long> querySbbIds(String orgId, String taxoffice, String declaremonth) {
        // queryAllRecord takes the month before the tax office, unlike this method's own parameter
        // order. Several records can share one sheet, so distinct keeps each sbbid once, in
        // first-seen order.
        return PbtDeclareUtil.queryAllRecord(OperationStatus.VIEW, orgId, declaremonth, taxoffice).stream()
                .map(record -> record.getLong("sbbid")).distinct().collect(Collectors.toList());
    }
}
