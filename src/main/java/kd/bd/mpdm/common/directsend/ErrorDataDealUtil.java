/*
 * Rolls back the operations that error logs record. Each log names the record that its failed
 * operation left behind (entitynumber, dataid); that record is deleted, then the logs themselves.
 * The same routine serves the direct-send log and the move-materials log.
 */
package kd.bd.mpdm.common.directsend;

import java.util.Collection;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 下发错误数据处理
 *
 */
public class ErrorDataDealUtil {

    /**
     * 回滚下发错误日志 pom_directsend_log 的数据
     */
    public static void dealErrorData(Set<Long> logIds) {
        dealErrorData("pom_directsend_log", logIds);
    }

    /**
     * 删除日志记录的数据，再删除日志
     */
    public static void dealErrorData(String logEntity, Collection<?> logIds) {
        QFilter[] logFilters = new QFilter("id", "in", logIds).toArray();
        for (DynamicObject log : BusinessDataServiceHelper.load(logEntity, "entitynumber,dataid", logFilters)) {
            DeleteServiceHelper.delete(log.getString("entitynumber"), new QFilter("id", "=", log.get("dataid")).toArray());
        }
        DeleteServiceHelper.delete(logEntity, logFilters);
    }
}
