/*
 * Scheduled job that tidies the pom_directsend_log table in two steps. First it deletes rows of
 * optype C whose opdate is at least one calendar month old. Then it reads every row whose optype
 * is not C and collects the ids of type A rows and of type B rows. Each non-empty set goes to
 * ErrorDataDealUtil.dealErrorData as its own batch.
 */
package kd.mmc.pom.business.errordatadeal;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.directsend.ErrorDataDealUtil;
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
public class DerictSendErrorDataScheduleTask extends AbstractTask {

    @Override
    public void execute(RequestContext rc, Map<String, Object> map) throws KDException {
        // 删除一个月前的已成功下发日志
        deleteHasSuccessedLog();
        // 回滚错误的下发数据
        rollBackErrorData();
    }

    /**
     * 删除已成功日志
     */
    private void deleteHasSuccessedLog() {
        // 删除一个月前数据
        Calendar calendar = Calendar.getInstance();
        // Calendar clamps the day to the target month's length, so a run on 31 March gives a
        // cutoff on the last day of February, at the current time of day.
        calendar.add(Calendar.MONTH, -1);
        Date dateBeforeOneMonth = calendar.getTime();
        List<QFilter> qfilters = new ArrayList<>(2);
        // With <= a row stamped exactly at the cutoff is deleted too.
        qfilters.add(new QFilter("opdate", "<=", dateBeforeOneMonth));
        qfilters.add(new QFilter("optype", "=", "C"));
        DeleteServiceHelper.delete("pom_directsend_log", qfilters.toArray(new QFilter[qfilters.size()]));
    }

    /**
     * 回滚错误的下发数据
     */
    private void rollBackErrorData() {
        Set<Long> optype_AIds = new HashSet<>();
        Set<Long> optype_BIds = new HashSet<>();
        // The DataSet is closed by try-with-resources before any dealErrorData call runs. Rows of
        // any optype other than A or B are read but dropped.
        try (DataSet data = QueryServiceHelper.queryDataSet("rollBackErrorData", "pom_directsend_log", "id,optype", new QFilter("optype", "!=", "C").toArray(), null, -1)) {
            for (Row row : data) {
                String optype = row.getString("optype");
                Long id = row.getLong("id");
                // The match ignores case, so a lower-case a or b is collected as well. A null
                // optype matches neither branch.
                if ("A".equalsIgnoreCase(optype)) {
                    optype_AIds.add(id);
                } else if ("B".equalsIgnoreCase(optype)) {
                    optype_BIds.add(id);
                }
            }
        }
        // Empty sets are skipped, so the util is called only when there is at least one id.
        if (!optype_AIds.isEmpty()) {
            ErrorDataDealUtil.dealErrorData(optype_AIds);
        }
        if (!optype_BIds.isEmpty()) {
            ErrorDataDealUtil.dealErrorData(optype_BIds);
        }
    }
}
