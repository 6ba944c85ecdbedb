/*
 * Holds the base data keys of two environmental protection tax relief codes.
 */
package kd.taxc.tcret.common.constant;

/**
 * @Description 环境保护税常量
 */
public class HbsConstant {
    /**
     * 减免性质代码 16064006、16064007 的基础资料主键（tpo_taxdeduction）
     */
    public static final Long JMZCDM_ID_16064006 = 16064006L;
    public static final Long JMZCDM_ID_16064007 = 16064007L;
}
