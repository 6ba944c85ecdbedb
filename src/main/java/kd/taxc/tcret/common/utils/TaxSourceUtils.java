/*
 * Maps a declaration form operation to the bill status recorded on the tax source. Each undo
 * restores what its counterpart replaced: unsubmit returns to A and unaudit returns to B.
 */
package kd.taxc.tcret.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 税源工具
 */
public class TaxSourceUtils {

    /**
     * 申报表的操作 → 税源上记录的申报表单据状态（A 暂存，B 已提交，C 已审核）
     */
    public static final Map<String, String> KEY_BILLSTATUS_MAP = new HashMap<>();

    static {
        KEY_BILLSTATUS_MAP.put("submit", "B");
        KEY_BILLSTATUS_MAP.put("unsubmit", "A");
        KEY_BILLSTATUS_MAP.put("audit", "C");
        KEY_BILLSTATUS_MAP.put("unaudit", "B");
    }
}
