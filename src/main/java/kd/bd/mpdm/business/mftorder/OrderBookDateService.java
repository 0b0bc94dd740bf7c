/*
 * Book dates of production orders. The parameter mpdm_param says whether the book date is the
 * business date (no parameter record means it is). When it is not, a row's book date is the latest
 * of the business date, the book date of the order's org and that of the row's inward org.
 */
package kd.bd.mpdm.business.mftorder;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生产订单记账日期服务
 *
 */
public class OrderBookDateService {

    /**
     * 记账日期是否等于业务日期
     */
    public static boolean bookDateEqualsBizDate() {
        DynamicObject[] params = BusinessDataServiceHelper.load("mpdm_param", "bookdateequalsbizdate", new QFilter[0]);
        return params.length == 0 || params[0].getBoolean("bookdateequalsbizdate");
    }

    /**
     * @return productOrgAndBookDateMap: 生产组织id -> 记账日期; maxInvOrgAndBookDateMap: 所选行入库组织id -> 记账日期
     */
    public static Map<String, Map<Long, Date>> makeupOrgDates(Set<Long> entryIds, DynamicObject[] orders) {
        Map<Long, Date> productOrgDates = new HashMap<>(16);
        Map<Long, Date> invOrgDates = new HashMap<>(16);
        for (DynamicObject order : orders) {
            DynamicObject org = order.getDynamicObject("org");
            productOrgDates.put(org.getLong("id"), (Date)org.get("bookdate"));
            for (DynamicObject entry : order.getDynamicObjectCollection("treeentryentity")) {
                if (entryIds.contains(entry.getLong("id"))) {
                    DynamicObject inwardOrg = entry.getDynamicObject("inwardorg");
                    invOrgDates.put(inwardOrg.getLong("id"), (Date)inwardOrg.get("bookdate"));
                }
            }
        }
        Map<String, Map<Long, Date>> orgDates = new HashMap<>(2);
        orgDates.put("productOrgAndBookDateMap", productOrgDates);
        orgDates.put("maxInvOrgAndBookDateMap", invOrgDates);
        return orgDates;
    }

    /**
     * 取业务日期、生产组织记账日期、入库组织记账日期中最晚的一个
     */
    public static Date queryBookDateWithCompare(DynamicObject order, DynamicObject entry, Map<Long, Date> productOrgDates,
        Map<Long, Date> invOrgDates, Date bizDate, String dateField, boolean isClose, Object dateCache, boolean compareInvOrg) {
        Date bookDate = bizDate;
        Date[] orgDates = {productOrgDates.get(order.getDynamicObject("org").getLong("id")),
            invOrgDates.get(entry.getDynamicObject("inwardorg").getLong("id"))};
        for (Date orgDate : orgDates) {
            if (orgDate != null && orgDate.after(bookDate)) {
                bookDate = orgDate;
            }
        }
        return bookDate;
    }
}
