package kd.taxc.tcret.common.constant;

/**
 * 计提底稿常量（底稿插件与服务共用）
 */
public interface TcretDraftConstant {
}
