/*
 * Creates finished-goods receipt bills (im_mdc_mftmanuinbill) from exactly one production order
 * (pom_mftorder), identified by its bill number. If material lines are supplied, each one is
 * checked, mapped to a treeentryentity entry of the order, and pushed through the conversion rule
 * botpID. Otherwise the whole order is pushed. The generated bills then have quantity, warehouse
 * and location overridden per line before being saved with warnings suppressed. Checks made before
 * the push return an error map with a pom.1000xx code, while failures after the push throw
 * KDBizException. getOrderID, genReturnMap and the other unqualified helpers are inherited from
 * MftCommonBusinessImpl.
 */
package kd.mmc.pom.business.mftorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftcommon.impl.MftCommonBusinessImpl;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 生产订单生成完工入库单接口实现类
 *
 */
public class MftOrderCreateManuInBusiness extends MftCommonBusinessImpl {

    private static final Log logger = LogFactory.getLog(MftOrderCreateManuInBusiness.class);

    /**
     * On success it returns genReturnMap with the created bill numbers as the message and code
     * "0". All parameter errors are detected before anything is pushed, and the first bad line
     * ends the call.
     */
    public Map<String, Object> createManuInBill(String orderBillno, List<Map<String, Object>> paramList, String botpID) {
        // 参数校验
        // 校验实体参数参数：订单编号-必填
        if (StringUtils.isEmpty(orderBillno)) {
            String errorString = ResManager.loadKDString("传入的生产工单编号不能为空。",
                "MftOrderCreateManuInBusiness_01", "mmc-pom-business", new Object[0]);
            String errorCode = "pom.100001";
            return genReturnMap(errorString, Boolean.FALSE, errorCode);
        }
        // 校验订单是否存在
        Set<Long> orderIDSet = getOrderID(orderBillno);
        // The number must resolve to exactly one order: no match gives pom.100002 and two or more
        // give pom.100003.
        if (orderIDSet.isEmpty()) {
            String errorString = String.format(ResManager.loadKDString("传入的生产工单（编号：%1$s）在系统中无法找到对应的单据。",
                "MftOrderCreateManuInBusiness_02", "mmc-pom-business", new Object[0]), orderBillno);
            String errorCode = "pom.100002";
            return genReturnMap(errorString, Boolean.FALSE, errorCode);
        }
        // 订单超过一张
        if (orderIDSet.size() > 1) {
            String errorString = String.format(ResManager.loadKDString("传入的生产工单（编号：%1$s）在系统中存在多张单据。",
                "MftOrderCreateManuInBusiness_03", "mmc-pom-business", new Object[0]), orderBillno);
            String errorCode = "pom.100003";
            return genReturnMap(errorString, Boolean.FALSE, errorCode);
        }
        logger.info(String.format(ResManager.loadKDString("工单生成入库单:%1$s-%2$s",
            "MftOrderCreateManuInBusiness_14", "mmc-pom-business", new Object[0]), orderBillno, botpID));
        // At this point the set holds exactly one id.
        Long orderID = orderIDSet.iterator().next();
        // Holds one row per requested material, or a single whole-order row when no lines are
        // given.
        List<ListSelectedRow> needPushRows = new ArrayList<>(16);
        // This map stays empty when paramList is empty. After the push it is read again to locate
        // each line's generated entry.
        Map<String, Long> materialMap = new HashMap<>(16);
        boolean isEmptyList = isEmptyList(paramList);
        if (!isEmptyList) {
            // 获取分录数据
            Map<Long, Map<String, Object>> orderEntryMap = getOrderEntryData(orderID);
            Set<String> materialNumberSet = new HashSet<>(paramList.size());
            // 校验参数
            for (int i = 0; i < paramList.size(); i++) {
                Map<String, Object> listMap = paramList.get(i);
                // 物料编码是否是空
                String materialNumber = getMaterialNumber(listMap);
                // Only an exactly empty string is rejected here.
                if ("".equals(materialNumber)) {
                    String errorString = String.format(ResManager.loadKDString("传入的物料（%1$s）为空。",
                        "MftOrderCreateManuInBusiness_04", "mmc-pom-business", new Object[0]), materialNumber);
                    String errorCode = "pom.100004";
                    return genReturnMap(errorString, Boolean.FALSE, errorCode);
                }
                BigDecimal compQty = getInQty(listMap);
                // 数量是否大于零
                if (compQty.compareTo(BigDecimal.ZERO) <= 0) {
                    String errorString = String.format(ResManager.loadKDString("传入物料（%1$s）的完工入库数量（%2$s）小于等于0。",
                        "MftOrderCreateManuInBusiness_05", "mmc-pom-business", new Object[0]), materialNumber, compQty);
                    String errorCode = "pom.100005";
                    return genReturnMap(errorString, Boolean.FALSE, errorCode);
                }
                materialNumberSet.add(materialNumber);
            }
            // 校验参数物料是否重复
            if (materialNumberSet.size() != paramList.size()) {
                String errorString = ResManager.loadKDString("传入的物料可能存在重复项，请检查。",
                    "MftOrderCreateManuInBusiness_06", "mmc-pom-business", new Object[0]);
                String errorCode = "pom.100006";
                return genReturnMap(errorString, Boolean.FALSE, errorCode);
            }
            materialMap = getMaterialID(materialNumberSet);
            for (String materialNumber : materialNumberSet) {
                Long materialID = materialMap.get(materialNumber);
                // A missing id and an id of 0 are both treated as an unknown material.
                if (materialID == null || materialID.equals(0L)) {
                    String errorString = String.format(ResManager.loadKDString("传入的物料编码（%1$s）在系统中无法找到。",
                        "MftOrderCreateManuInBusiness_07", "mmc-pom-business", new Object[0]), materialNumber);
                    String errorCode = "pom.100007";
                    return genReturnMap(errorString, Boolean.FALSE, errorCode);
                }
                // 校验物料编码是否在工单分录中存在
                Map<String, Object> orderdataMap = orderEntryMap.get(materialID);
                if (orderdataMap == null) {
                    String errorString = String.format(ResManager.loadKDString("传入的物料编码（%1$s）在工单（%2$s）的分录中不存在。",
                        "MftOrderCreateManuInBusiness_08", "mmc-pom-business", new Object[0]), materialNumber, orderBillno);
                    String errorCode = "pom.100008";
                    return genReturnMap(errorString, Boolean.FALSE, errorCode);
                }
                // The value is parsed through toString, so either a numeric or a string entryid
                // works. A null value would throw NullPointerException.
                Long entryID = Long.parseLong(orderdataMap.get("entryid").toString());
                // This selects one treeentryentity entry of the order rather than the whole bill.
                ListSelectedRow srcBil = new ListSelectedRow(orderID);
                srcBil.setEntryEntityKey("treeentryentity");
                srcBil.setEntryPrimaryKeyValue(entryID);
                needPushRows.add(srcBil);
            }
        } else {
            // With no entry key set, the conversion works on the whole order.
            ListSelectedRow srcBil = new ListSelectedRow(orderID);
            needPushRows.add(srcBil);
        }
        if (needPushRows.isEmpty()) {
            return genReturnMap("no push datas", Boolean.TRUE, "0");
        }
        // 生成完工入库单
        PushArgs pushArgs = genPushArgs("pom_mftorder", "im_mdc_mftmanuinbill", botpID);
        pushArgs.setSelectedRows(needPushRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("im_mdc_mftmanuinbill");
        String targetBillNoStr = "";
        if (pushResult.isSuccess()) { // 操作成功
            // Loads the generated bills with references resolved, so material, unit and masterid
            // can be read below. The bills are not yet stored and are saved only by saveOperate
            // further down.
            List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
            // 校验转换结果
            if (targetBillObjs.isEmpty()) {
                String errorString = String.format(ResManager.loadKDString("完工入库单未生成，请检查生产工单生成完工入库单的转换规则（%1$s）。",
                    "MftOrderCreateManuInBusiness_13", "mmc-pom-business", new Object[0]), botpID);
                throw new KDBizException(new ErrorCode("createManuInBill", errorString));
            }
            // Per-line overrides apply only when lines were passed. A whole-order push saves the
            // quantities the conversion produced.
            if (!isEmptyList) {
                for (int i = 0; i < paramList.size(); i++) {
                    Map<String, Object> listMap = paramList.get(i);
                    String materialNumber = getMaterialNumber(listMap);
                    Long materialID = materialMap.get(materialNumber);
                    // Each line is matched to the first generated entry whose material masterid
                    // equals the resolved material id.
                    DynamicObject manuInEntryDy = getManuInEntry(targetBillObjs, materialID);
                    if (manuInEntryDy == null) {
                        String errorString = String.format(ResManager.loadKDString("生成的完工入库单，物料“%1$s”不存在。",
                            "MftOrderCreateManuInBusiness_10", "mmc-pom-business", new Object[0]), materialNumber);
                        throw new KDBizException(new ErrorCode("createManuInBill", errorString));
                    }
                    BigDecimal compQty = getInQty(listMap);
                    BigDecimal inQty = manuInEntryDy.getBigDecimal("qty");
                    // The generated quantity is an upper bound. Less than requested throws, equal
                    // is left as is, and more is cut down: for example, 100 generated and 40
                    // requested sets qty to 40.
                    if (inQty.compareTo(compQty) < 0) {
                        String errorString = String.format(ResManager.loadKDString("生成完工入库单（物料：%1$s）的可入库数量（%2$s）小于本次待入库数量（%3$s）。",
                            "MftOrderCreateManuInBusiness_11", "mmc-pom-business", new Object[0]), materialNumber, inQty, compQty);
                        throw new KDBizException(new ErrorCode("createManuInBill", errorString));
                    } else if (inQty.compareTo(compQty) > 0) {
                        // baseqty and receivalqty first take compQty unconverted. They are
                        // recomputed below only when unit, base unit and material are all present.
                        manuInEntryDy.set("qty", compQty);
                        manuInEntryDy.set("baseqty", compQty);
                        manuInEntryDy.set("receivalqty", compQty);

                        DynamicObject baseunit = manuInEntryDy.getDynamicObject("baseunit");
                        DynamicObject material = manuInEntryDy.getDynamicObject("material");
                        DynamicObject unit = manuInEntryDy.getDynamicObject("unit");
                        if (unit != null && baseunit != null && material != null) {
                            DynamicObject masterid = material.getDynamicObject("masterid");
                            StringBuilder errMsg = new StringBuilder();
                            // The converted value replaces both baseqty and receivalqty, so the
                            // two always end up equal.
                            BigDecimal baseqty =
                                UnitConvertHelper.calculateNewQty(compQty, (Long)baseunit.getPkValue(), (Long)unit.getPkValue(), (Long)masterid.getPkValue(),
                                    errMsg);
                            manuInEntryDy.set("baseqty", baseqty);
                            manuInEntryDy.set("receivalqty", baseqty);
                        }

                    }
                    // 仓库
                    DynamicObject warehouse = getWarehouse(listMap);
                    // Setting a warehouse clears the location copied from the order, and a
                    // location supplied by the line is applied afterwards. Reversing these two
                    // steps would wipe the supplied location.
                    if (warehouse != null) {
                        manuInEntryDy.set("warehouse", warehouse);
                        manuInEntryDy.set("location", null);
                    }
                    // 仓位
                    DynamicObject location = getLocation(listMap);
                    if (location != null) {
                        manuInEntryDy.set("location", location);
                    }
                }
            }
            // With these flags, a save that only raises warnings or confirmation prompts still
            // goes through.
            OperateOption create = OperateOption.create();
            create.setVariableValue("ignorewarn", "true");// 忽略警告
            create.setVariableValue("ignoreinteraction", "true");// 忽略交互提示
            OperationResult saveOperate = SaveServiceHelper.saveOperate("im_mdc_mftmanuinbill",
                targetBillObjs.toArray(new DynamicObject[targetBillObjs.size()]), create);
            // A failed save throws with getErrDetail's text, so the caller gets no bill numbers.
            if (!saveOperate.isSuccess()) {
                throw new KDBizException(new ErrorCode("createManuInBill", String.format(
                    ResManager.loadKDString("操作失败，调用完工入库单保存操作出现异常：%1$s", "MftOrderCreateManuInBusiness_12",
                        "mmc-pom-business", new Object[0]), getErrDetail(saveOperate))));
            }
            // 返回值
            targetBillNoStr = getTargetBillNoString(targetBillObjs);
        } else {
            // The same message from getErrByRes is logged and then thrown.
            logger.info("工单生成完工入库单失败:" + getErrByRes(pushResult));
            throw new KDBizException(new ErrorCode("createManuInBill", getErrByRes(pushResult)));
        }
        // Reached only when the push and the save both succeeded.
        return genReturnMap(targetBillNoStr, Boolean.TRUE, "0");
    }

    /**
     * Performs a linear scan over every generated bill's billentry rows and returns the first
     * entry whose material masterid id equals materialID. It returns null when there is no match,
     * including when materialID is null, since equals never matches null. An entry without a
     * material or masterid would throw NullPointerException.
     */
    private DynamicObject getManuInEntry(List<DynamicObject> targetBillObjs, Long materialID) {
        for (DynamicObject targetBillObj : targetBillObjs) {
            DynamicObjectCollection coll = targetBillObj.getDynamicObjectCollection("billentry");
            for (int i = 0; i < coll.size(); i++) {
                DynamicObject dy = coll.get(i);
                Long entryMaterialID = dy.getDynamicObject("material").getDynamicObject("masterid").getLong("id");
                if (entryMaterialID.equals(materialID)) {
                    return dy;
                }
            }
        }
        return null;
    }

}
