/*
 * Base of the manufacturing interface implementations. It finds orders and their rows, reads the
 * fields of a caller's material line (materialnumber, inqty, warehouse, location), resolves base
 * data by number, builds conversion arguments and turns results into messages and return maps.
 */
package kd.bd.mpdm.business.mftcommon.impl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 制造接口公共实现
 *
 */
public class MftCommonBusinessImpl {

    /**
     * 按单据编号取生产工单id
     */
    protected Set<Long> getOrderID(String billno) {
        // A bill number can match no order or several, so every matching id is collected and the
        // caller can tell the cases apart by the size of the set; only the id field is loaded.
        Set<Long> orderIds = new HashSet<>(2);
        for (DynamicObject order : BusinessDataServiceHelper.load("pom_mftorder", "id", new QFilter("billno", "=", billno).toArray())) {
            orderIds.add(order.getLong("id"));
        }
        return orderIds;
    }

    /**
     * Every return map has exactly the keys message, success and errorCode; a null argument is
     * stored as a null value rather than left out.
     */
    protected Map<String, Object> genReturnMap(String message, Boolean success, String errorCode) {
        Map<String, Object> returnMap = new HashMap<>(4);
        returnMap.put("message", message);
        returnMap.put("success", success);
        returnMap.put("errorCode", errorCode);
        return returnMap;
    }

    protected boolean isEmptyList(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * @return 分录物料主档id -> 分录数据（entryid）
     */
    protected Map<Long, Map<String, Object>> getOrderEntryData(Long orderId) {
        // Keyed by the id of the row material's master record; the value map holds only the row's
        // primary key under entryid.
        Map<Long, Map<String, Object>> orderEntryMap = new HashMap<>(16);
        for (DynamicObject order : BusinessDataServiceHelper.load("pom_mftorder", "treeentryentity", new QFilter("id", "=", orderId).toArray())) {
            for (DynamicObject entry : order.getDynamicObjectCollection("treeentryentity")) {
                Map<String, Object> entryData = new HashMap<>(2);
                entryData.put("entryid", entry.getPkValue());
                // putIfAbsent keeps the first row met for a master id, so when two rows share a
                // material, only the earlier row can be found here; a row without material or
                // masterid throws a NullPointerException.
                orderEntryMap.putIfAbsent(entry.getDynamicObject("material").getDynamicObject("masterid").getLong("id"), entryData);
            }
        }
        return orderEntryMap;
    }

    protected String getMaterialNumber(Map<String, Object> line) {
        Object materialNumber = line.get("materialnumber");
        // A missing materialnumber becomes the empty string, so callers get a string to check
        // instead of null.
        return materialNumber == null ? "" : materialNumber.toString();
    }

    protected BigDecimal getInQty(Map<String, Object> line) {
        Object inQty = line.get("inqty");
        // Going through toString accepts an Integer 4, a String "4" or a BigDecimal alike, all
        // giving 4; a missing inqty gives zero, and a non-numeric text throws
        // NumberFormatException.
        return inQty == null ? BigDecimal.ZERO : new BigDecimal(inQty.toString());
    }

    /**
     * @return 物料编码 -> 物料id
     */
    protected Map<String, Long> getMaterialID(Set<String> materialNumbers) {
        // Numbers with no bd_material record are simply absent from the map; if two records share
        // a number, the one loaded later wins.
        Map<String, Long> materialIds = new HashMap<>(16);
        for (DynamicObject material : BusinessDataServiceHelper.load("bd_material", "id,number", new QFilter("number", "in", materialNumbers).toArray())) {
            materialIds.put(material.getString("number"), material.getLong("id"));
        }
        return materialIds;
    }

    protected PushArgs genPushArgs(String sourceEntityNumber, String targetEntityNumber, String ruleId) {
        // Only the source entity, target entity and rule are set; every other push setting keeps
        // the default of a new PushArgs.
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(sourceEntityNumber);
        pushArgs.setTargetEntityNumber(targetEntityNumber);
        pushArgs.setRuleId(ruleId);
        return pushArgs;
    }

    protected DynamicObject getWarehouse(Map<String, Object> line) {
        // Null when the line has no warehouse key or no bd_warehouse record has that number.
        return getBaseDataByNumber("bd_warehouse", line.get("warehouse"));
    }

    protected DynamicObject getLocation(Map<String, Object> line) {
        // Null when the line has no location key or no bd_location record has that number.
        return getBaseDataByNumber("bd_location", line.get("location"));
    }

    /**
     * 按编码取基础资料，未传编码或找不到时为 null
     */
    private DynamicObject getBaseDataByNumber(String entityName, Object number) {
        // Any object is accepted through toString; a null or empty number returns before any query
        // is made.
        if (number == null || number.toString().isEmpty()) {
            return null;
        }
        DynamicObject[] baseData = BusinessDataServiceHelper.load(entityName, "id,number", new QFilter("number", "=", number).toArray());
        // When several records share the number, only the first one loaded is returned.
        return baseData.length == 0 ? null : baseData[0];
    }

    protected String getErrDetail(OperationResult result) {
        return result.getMessage();
    }

    protected String getErrByRes(ConvertOperationResult result) {
        return result.getMessage();
    }

    protected String getTargetBillNoString(List<DynamicObject> bills) {
        // Bill numbers are joined with commas in list order; an empty list gives the empty string.
        return bills.stream().map(bill -> bill.getString("billno")).collect(Collectors.joining(","));
    }
}
