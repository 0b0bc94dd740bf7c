/*
 * Scheduled job that applies the same cleanup to pom_movematerials_log. It deletes rows of optype
 * C that are at least one calendar month old. It then gathers the ids of the remaining type A and
 * type B rows into two sets. Each non-empty set goes separately to
 * MoveErrorDataRollbackUtils.dealErrorData. The sets are typed Set<Object>, but they only ever
 * receive the Long ids read from the log.
 */
package kd.mmc.pom.business.errordatadeal;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.movematerials.utils.MoveErrorDataRollbackUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 定时任务 删除成功日志，回滚错误数据操作
 *
 */
public class MoveMaterialsErrorDataScheduleTask extends AbstractTask {

    @Override
    public void execute(RequestContext rc, Map<String, Object> map) throws KDException {
        // 删除一个月前的已成功日志
        deleteHasSuccessedLog();
        // 回滚错误数据
        rollBackErrorData();
    }

    /**
     * 删除已成功日志
     */
    private void deleteHasSuccessedLog() {
        // 删除一个月前数据
        Calendar calendar = Calendar.getInstance();
        // Subtracting a month clamps to the shorter month, so a run on 31 March gives a cutoff on
        // the last day of February.
        calendar.add(Calendar.MONTH, -1);
        Date dateBeforeOneMonth = calendar.getTime();
        List<QFilter> qfilters = new ArrayList<>(2);
        // Combined with the type C filter, only type C rows stamped at or before the cutoff are
        // deleted.
        qfilters.add(new QFilter("opdate", "<=", dateBeforeOneMonth));
        qfilters.add(new QFilter("optype", "=", "C"));
        DeleteServiceHelper.delete("pom_movematerials_log", qfilters.toArray(new QFilter[qfilters.size()]));
    }

    /**
     * 回滚错误数据
     */
    private void rollBackErrorData() {
        Set<Object> optype_AIds = new HashSet<>();
        Set<Object> optype_BIds = new HashSet<>();
        // The query excludes only C, so rows of other types are read as well but collected by
        // neither branch below. The DataSet is closed before the rollback calls run.
        try (DataSet data = QueryServiceHelper.queryDataSet("rollBackErrorData", "pom_movematerials_log", "id,optype", new QFilter("optype", "!=", "C").toArray(), null, -1)) {
            for (Row row : data) {
                String optype = row.getString("optype");
                Long id = row.getLong("id");
                // equalsIgnoreCase accepts a lower-case a or b, and a null optype falls through
                // both branches.
                if ("A".equalsIgnoreCase(optype)) {
                    optype_AIds.add(id);
                } else if ("B".equalsIgnoreCase(optype)) {
                    optype_BIds.add(id);
                }
            }
        }
        // The rollback utility is called once per non-empty set, A before B.
        if (!optype_AIds.isEmpty()) {
            MoveErrorDataRollbackUtils.dealErrorData(optype_AIds);
        }
        if (!optype_BIds.isEmpty()) {
            MoveErrorDataRollbackUtils.dealErrorData(optype_BIds);
        }
    }
}
