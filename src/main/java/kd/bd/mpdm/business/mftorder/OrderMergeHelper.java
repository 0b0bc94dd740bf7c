/*
 * Carries a main-product row's status to the rows under it (their pid is the main row's id), and
 * releases the work in process of an order row by clearing the wipqty of its pom_mftstock bills.
 */
package kd.bd.mpdm.business.mftorder;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 生产订单主产品与联副产品行处理
 *
 */
public class OrderMergeHelper {

    /** 状态：关闭 */
    public static final int STATUS_CLOSE = 5;

    /**
     * 主产品行的状态带到其下的行
     */
    public static void updateStatusByMainProduct(DynamicObjectCollection entries, String mainEntryId, int status, boolean byMainProduct,
        boolean bookDateEqualsBizDate, Date bookDate) {
        for (DynamicObject entry : entries) {
            if (status == STATUS_CLOSE && mainEntryId.equals(entry.getString("pid"))) {
                entry.set("bizstatus", "C");
                entry.set("closebookdate", bookDate);
            }
        }
    }

    /**
     * 释放订单行的在制：组件清单 pom_mftstock 各行在制数量清零
     */
    public static void clearStockWipqty(Long entryId, String entityName) {
        DynamicObject[] stocks = BusinessDataServiceHelper.load("pom_mftstock", "stockentry", new QFilter("orderentryid", "=", entryId).toArray());
        for (DynamicObject stock : stocks) {
            for (DynamicObject stockEntry : stock.getDynamicObjectCollection("stockentry")) {
                stockEntry.set("wipqty", BigDecimal.ZERO);
            }
        }
        SaveServiceHelper.save(stocks);
    }
}
