/*
 * Rolls back the operations that the move-materials error logs record, through the routine that
 * ErrorDataDealUtil uses for the direct-send log.
 */
package kd.bd.mpdm.common.movematerials.utils;

import java.util.Set;

import kd.bd.mpdm.common.directsend.ErrorDataDealUtil;

/**
 * 移料错误数据回滚
 *
 */
public class MoveErrorDataRollbackUtils {

    /**
     * 回滚移料错误日志 pom_movematerials_log 的数据
     */
    public static void dealErrorData(Set<Object> logIds) {
        ErrorDataDealUtil.dealErrorData("pom_movematerials_log", logIds);
    }
}
