/*
 * These helpers check production order rows (entity pom_mftorder, row entity treeentryentity)
 * before they are released and close the rows that qualify. getTargetBills follows BOTP link nodes
 * to collect each order row's downstream bills, grouped by target entity number.
 * transferUnAuditBills takes that map and queries each target entity for bills whose billstatus is
 * not C. getExistsOutInv and getExistsReport run SQL on the scm route against stock and process
 * rows, and the two getOrderEntryIds4UnAudit methods query pom_xmftstock and sfc_xmanftech.
 * closeSrcOrder changes the given orders in place, saves them and clears their entity cache; the
 * other methods share no state and each returns a new map or set.
 */
package kd.mmc.pom.business.mftorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.mftorder.OrderBookDateService;
import kd.bd.mpdm.business.mftorder.OrderMergeHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 生产订单整单齐套下达模型 校验结果 服务
 *
 */
public class OrderAllToOutServiceHelper {

    /**
     * 获得下游单据
     *
     * @return 订单行id -> (下游实体编码 -> 下游单据id集合)
     */
    public static Map<Long, Map<String, HashSet<Long>>> getTargetBills(boolean onlyDirtLink, Set<Long> entryIds,Set<Long> orderids) {
        // The map is returned empty, never null, when either id set is null or empty, so callers
        // can look up keys without a null check.
        Map<Long, Map<String, HashSet<Long>>> trackInfoMap = new HashMap<>(16);
        if (entryIds==null || entryIds.size() < 1 || orderids==null || orderids.size() < 1) {
            return trackInfoMap;
        }
        // The botp_track_only_dirt_link variable is set only when onlyDirtLink is true; otherwise
        // the tracker runs with a default option.
        OperateOption option = OperateOption.create();
        if (onlyDirtLink) {
            option.setVariableValue("botp_track_only_dirt_link", "true");
        }

        // Each returned node is one source order row, and getTNodes holds its target rows; only
        // these direct targets are read below, so deeper levels of the link tree are not walked.
        List<BFRowLinkDownNode> bfRowLinkDownNodes = BFTrackerServiceHelper.loadLinkDownNodes("pom_mftorder", "treeentryentity", orderids.toArray(new Long[orderids.size()]),
                entryIds.toArray(new Long[entryIds.size()]),option);
        if(null != bfRowLinkDownNodes){
            for(BFRowLinkDownNode bfRowLinkDownNode : bfRowLinkDownNodes ){
                BFRowId sRowId = bfRowLinkDownNode.getRowId();
                Long sEntryId = sRowId.getEntryId();
                // Several nodes may carry the same source row id, so computeIfAbsent merges their
                // targets into one inner map; the put at the end stores that same map again.
                Map<String, HashSet<Long>> tempMap = trackInfoMap.computeIfAbsent(sEntryId,k->new HashMap<>(16));
                Map<BFRowId, BFRowLinkDownNode> tNodes = bfRowLinkDownNode.getTNodes();
                Iterator<Entry<BFRowId, BFRowLinkDownNode>> tIterator = tNodes.entrySet().iterator();
                while(tIterator.hasNext()){
                    Entry<BFRowId, BFRowLinkDownNode> next = tIterator.next();
                    BFRowLinkDownNode value = next.getValue();
                    BFRowId rowId = value.getRowId();
                    Long billId = rowId.getBillId();
                    Long mainTableId = rowId.getMainTableId();
                    // The target entity number comes from the metadata of the row's main table.
                    // Two target rows of one bill add a single id, because the ids go into a
                    // HashSet.
                    String tEntityNumber = EntityMetadataCache.loadTableDefine(mainTableId).getEntityNumber();
                    tempMap.computeIfAbsent(tEntityNumber,k->new HashSet<Long>(10)).add(billId);
                }
                trackInfoMap.put(sEntryId,tempMap);
            }

        }
        return trackInfoMap;
    }

    /**
     * 校验下游单据是否存在未审核的
     *
     * @param targetBills 订单行id -> (下游实体编码 -> 下游单据id集合)
     * @return 订单行id -> 是否存在未审核下游单据
     */
    public static Map<Long,Boolean> transferUnAuditBills(Map<Long, Map<String, HashSet<Long>>> targetBills) {
        // Every order row key in targetBills gets an entry; it is false when all checked bills are
        // in status C or when every target entity is skipped.
        Map<Long,Boolean> unauditBillInfoMap = new HashMap<>(16);
        if (targetBills==null || targetBills.size() < 1) {
            return unauditBillInfoMap;
        }
        Long orderEntryid;
        for(Entry<Long,Map<String, HashSet<Long>>> infoMapEntry  : targetBills.entrySet()){
            orderEntryid = infoMapEntry.getKey();
            boolean existsUnAuditbill = false;
            Map<String, HashSet<Long>> targetBillInfos = infoMapEntry.getValue();
            for(Entry<String, HashSet<Long>> stringHashSetEntry: targetBillInfos.entrySet()){
                String tEntityNumber = stringHashSetEntry.getKey();
                // Targets in sfc_manftech and pom_mftstock are skipped, so their status never
                // makes a row count as unaudited.
                if ("sfc_manftech".equalsIgnoreCase(tEntityNumber) ||
                        "pom_mftstock".equalsIgnoreCase(tEntityNumber)) {
                    continue;
                }
                HashSet<Long> tbillIds = stringHashSetEntry.getValue();
                // There is one exists query per target entity. For example, if the ids [1, 2] are
                // found and bill 2 is not in status C, the row gets true, and the break stops
                // queries on its remaining entities.
                QFilter qFilter = new QFilter("id", "in", tbillIds);
                qFilter.and(new QFilter("billstatus", "!=", "C"));
                existsUnAuditbill = QueryServiceHelper.exists(tEntityNumber, qFilter.toArray());
                if (existsUnAuditbill) {
                    break;
                }
            }
            unauditBillInfoMap.put(orderEntryid,existsUnAuditbill);
        }
        return unauditBillInfoMap;
    }

    /**
     * 是否存在出库或调拨
     * 实发数量-退料数量+补料数量 !=0 表示存在出库，调拨数量 !=0 表示存在调拨
     */
    public static Map<Long,Map<String, Boolean>> getExistsOutInv(Set<Long> entryIds,Set<Long> orderids) {
        // The inner map only ever holds the keys exisOutBill and exisTransferBill, each set to
        // true. A missing key means no such movement, and a row with neither movement has no entry
        // at all.
        Map<Long,Map<String, Boolean>> isExisOutInv = new HashMap<>(16);
        if (orderids == null || orderids.size() == 0 ||
                entryIds==null || entryIds.size()==0 ) {
            return isExisOutInv;
        }

        SqlBuilder sql = new SqlBuilder();
        // The order row sub-table h is joined to the stock rows d and their _a part by fentryid.
        // The fid and fbillno columns are selected but not read below.
        sql.append("Select h.fid,h.fbillno,h.forderentryid,d.factissueqty,a.frejectedqty,a.ffeedingqty,a.fallotqty from t_pom_mftorderentry_s h",new Object[0]);
        sql.append("inner join t_pom_manustockentry d on d.fentryid = h.fentryid",new Object[0]);
        sql.append("inner join t_pom_manustockentry_a a on a.fentryid = d.fentryid",new Object[0]);
        // Order ids are passed as strings, while row ids are passed as Long objects.
        sql.appendIn("where h.forderid",orderids.stream().map(String::valueOf).collect(Collectors.toList()));
        sql.appendIn("and h.forderentryid", entryIds.toArray());
        DataSet ds = DB.queryDataSet(OrderAllToOutServiceHelper.class.getName(), DBRoute.of("scm"), sql);
        try {
            Iterator<Row> iterator = ds.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Long orderentryid = row.getLong("forderentryid");
                BigDecimal actissueqty =  row.getBigDecimal("factissueqty");
                BigDecimal rejectedqty =  row.getBigDecimal("frejectedqty");
                BigDecimal feedingqty =  row.getBigDecimal("ffeedingqty");
                // Net issue is actual issue minus rejected plus feeding. Issued 10, rejected 10,
                // feeding 0 gives 0 and sets no flag; issued 10, rejected 4, feeding 0 gives 6 and
                // sets exisOutBill. When an order row has several stock rows, any nonzero one sets
                // the flag.
                BigDecimal count = actissueqty.subtract(rejectedqty).add(feedingqty);
                if (count.compareTo(BigDecimal.ZERO)!=0) {
                    Map<String, Boolean> valueMap = isExisOutInv.computeIfAbsent(orderentryid, k -> new HashMap<>(2));
                    valueMap.put("exisOutBill",true);
                }
                // The allot quantity is checked separately, so one row can carry both flags.
                BigDecimal allotqty = row.getBigDecimal("fallotqty");
                if (allotqty.compareTo(BigDecimal.ZERO)!=0) {//有调拨的
                    Map<String, Boolean> valueMap = isExisOutInv.computeIfAbsent(orderentryid, k -> new HashMap<>(2));
                    valueMap.put("exisTransferBill",true);
                }
            }
        } finally {
            // The DataSet is closed in finally, so its resources are released even if reading a
            // row throws.
            if (ds != null) {
                ds.close();
            }
        }

        return isExisOutInv;
    }

    /**
     * 是否存在工序汇报
     * 用(foprtotalreportqty+foprtotalqualifiedqty+foprtotalreceiveqty+foprtotaljunkqty+foprtotalreworkqty+foprrepairedqty)
     *  !=0 
     */
    public static Map<Long,Boolean> getExistsReport(Set<Long> entryIds,Set<Long> orderids) {
        // Only rows with a nonzero report sum are put, and always as true, so a missing key is the
        // only sign that a row has no report.
        Map<Long,Boolean> isExisreport = new HashMap<>(16);
        if (orderids == null || orderids.size() == 0 ||
                entryIds==null || entryIds.size()==0 ) {
            return isExisreport;
        }

        SqlBuilder sql = new SqlBuilder();
        sql.append("Select h.fid,h.fbillno,fmftentryseq,",new Object[0]);
        // The six process quantities from d and e are added in SQL. A row where all six are 0 gets
        // no entry; a row with rework quantity 3 and the rest 0 gets true.
        sql.append("(d.foprtotalreportqty+d.foprtotalqualifiedqty+e.foprtotalreceiveqty+e.foprtotaljunkqty+e.foprtotalreworkqty+d.foprrepairedqty) reportqty",new Object[0]);
        sql.append("from t_pom_mftorderentry_m h",new Object[0]);
        sql.append("inner join t_pom_manftechentry d on d.fid = h.fid",new Object[0]);
        sql.append("inner join t_pom_manftechentry_e e on e.fid = d.fid",new Object[0]);
        sql.appendIn("where h.fmanufactureorderid",orderids.stream().map(String::valueOf).collect(Collectors.toList()));
        // fmftentryseq is the column matched against entryIds, and it is read back as the key of
        // the result.
        sql.appendIn("and h.fmftentryseq", entryIds.toArray());
        DataSet ds = DB.queryDataSet(OrderAllToOutServiceHelper.class.getName(), DBRoute.of("scm"), sql);
        try {
            Iterator<Row> iterator = ds.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Long orderentryid = row.getLong("fmftentryseq");
                BigDecimal reportqty =  row.getBigDecimal("reportqty");
                if (reportqty.compareTo(BigDecimal.ZERO)!=0) {
                    isExisreport.put(orderentryid,true);
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }

        return isExisreport;
    }
    

    /**
     * 生产订单关闭
     *
     * @param entryIds 要关闭的订单行id
     * @param objs 生产订单
     */
    public static void closeSrcOrder(Set<Long> entryIds, DynamicObject[] objs) {
        if(null == objs || objs.length <1 ){
            return;
        }
        // One timestamp is shared as close time, and possibly close book date, by every row closed
        // in this call.
        Date now = new Date();
        boolean bookDateEqualsBizDate = OrderBookDateService.bookDateEqualsBizDate();
        // The transaction type ids of all orders are collected so they can be loaded in one cached
        // lookup. Each order must carry a transaction type, because its id is read here.
        Set<Object> transIDSet = new HashSet<>(16);
        for(DynamicObject order:objs){
            DynamicObject transactiontype = order.getDynamicObject("transactiontype");
            transIDSet.add(transactiontype.getLong("id"));
        }
        Map<Object, DynamicObject> transactionTypeMap = TransactionTypeQueryHelper
                .getDataCacheBySet(transIDSet);
        // The per-org book dates are prepared once for all rows; they are used only when the book
        // date is not the business date.
        Map<String, Map<Long, Date>> bookdates = OrderBookDateService.makeupOrgDates(entryIds, objs);
        Map<Long, Date> productOrgAndBookDateMap = bookdates.get("productOrgAndBookDateMap");
        Map<Long, Date> maxInvOrgAndBookDateMap = bookdates.get("maxInvOrgAndBookDateMap");

            for (DynamicObject manubill : objs) {
                DynamicObject transactiontype= transactionTypeMap.get(manubill.getDynamicObject("transactiontype").getPkValue());
                DynamicObjectCollection entryCol = manubill.getDynamicObjectCollection(
                        "treeentryentity");
                for (DynamicObject entry : entryCol) {
                    String entityentryid = entry.getPkValue().toString();
                    long entryid = Long.parseLong(entityentryid);
                    String producttype = entry.getString("producttype");
                    // Rows whose producttype is not C are left untouched, even when their id is in
                    // entryIds.
                    if(!"C".equals(producttype)){//只处理产品类型为 C 的行
                        continue;
                    }
                    if (entryIds.contains(entryid)) {//关闭传下来的行id
                        entry.set("bizstatus", "C");
                        entry.set("closetime", now);
                        Date closeBookDate = null;
                        // When the book date equals the business date, the close book date is
                        // simply now; otherwise queryBookDateWithCompare derives it from the
                        // product-org and inventory-org maps.
                        if (bookDateEqualsBizDate) {
                            closeBookDate = now;
                        } else {
                            closeBookDate = OrderBookDateService.queryBookDateWithCompare(manubill, entry,
                                    productOrgAndBookDateMap, maxInvOrgAndBookDateMap,
                                    now, "closebookdate", false,
                                    null,true);
                        }
                        entry.set("closebookdate", closeBookDate);
                        // The row's close is passed to updateStatusByMainProduct with status code
                        // 5 and the same book date, so the status is carried to the rows it
                        // handles.
                        OrderMergeHelper.updateStatusByMainProduct(entryCol, entityentryid, OrderMergeHelper.STATUS_CLOSE, true, bookDateEqualsBizDate, closeBookDate);
                        // Work-in-process quantity is released only when the order's transaction
                        // type has closeclear set.
                        if(null != transactiontype && transactiontype.getBoolean("closeclear")){//关闭，行需要释放在制
                            OrderMergeHelper.clearStockWipqty(entryid, "pom_mftorder");
                        }
                    }
                }
                // After closing, the order gets billstatus D only if every row has bizstatus C,
                // including rows that were skipped for their product type.
                boolean isAllEntryClosed = true;
                for(DynamicObject entry : entryCol){//关闭整单
                    String bizstatus = entry.getString("bizstatus");
                    if(!"C".equals(bizstatus)){
                        isAllEntryClosed = false;
                    }
                }
                if(isAllEntryClosed){
                    manubill.set("billstatus","D");
                }
            }

        // All orders are saved in one update after the changes. The cache is cleared afterwards,
        // and its entity type is taken only from the first order's first row.
        SaveServiceHelper.update(objs);
        DynamicObjectCollection entryEntity = objs[0].getDynamicObjectCollection("treeentryentity");
        if(!entryEntity.isEmpty()){//移除当前实体相关缓存
            IDataEntityType dataEntityType = entryEntity.get(0).getDataEntityType();
            DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
            cacheManager.removeByDt();
        }

    }

    /**
     * 获取存在未审核 pom_xmftstock 单据的生产订单行id
     */
    public static Set<Long> getOrderEntryIds4UnAuditXmftstock(Set<Long> entryIds, Set<Long> orderids) {
        Set<Long> orderEntryIds = new HashSet<>();
        // The algo key only names this query for tracing.
        String algoKey = "kd.mmc.pom.opplugin.manufacturemodel.MftOrderAll2OutOp.MftOrderAll2OutValidator.getOrderEntryIds4UnAuditXmftstock";
        List<QFilter> filters = new ArrayList<>(3);
        // Only pom_xmftstock bills not in status C count. Order ids are compared as strings and
        // row ids through orderentryid.id.
        filters.add(new QFilter("billstatus", "!=", "C"));
        filters.add(new QFilter("orderid", "in", orderids.stream().map(String::valueOf).collect(Collectors.toList())));
        filters.add(new QFilter("orderentryid.id", "in", entryIds));
        DataSet dataset = QueryServiceHelper.queryDataSet(algoKey,
                "pom_xmftstock",
                "orderentryid.id orderentryid",
                filters.toArray(new QFilter[3]),
                null);
        try {
            // Row ids go into a set, so a row with several unaudited bills is returned once.
            for (Row row : dataset) {
                orderEntryIds.add(row.getLong("orderentryid"));
            }
        } finally {
            if (dataset != null) {
                dataset.close();
            }
        }
        return orderEntryIds;
    }

    /**
     * 获取存在未审核 sfc_xmanftech 单据的生产订单行id
     */
    public static Set<Long> getOrderEntryIds4UnAuditXmanftech(Set<Long> entryIds, Set<Long> orderids) {
        Set<Long> orderEntryIds = new HashSet<>();
        String algoKey = "kd.mmc.pom.opplugin.manufacturemodel.MftOrderAll2OutOp.MftOrderAll2OutValidator.getOrderEntryIds4UnAuditXmanftech";
        List<QFilter> filters = new ArrayList<>(3);
        // This matches the pom_xmftstock query, but here the order link is manufactureorderid and
        // the row link is mftentryseq.id.
        filters.add(new QFilter("billstatus", "!=", "C"));
        filters.add(new QFilter("manufactureorderid", "in", orderids.stream().map(String::valueOf).collect(Collectors.toList())));
        filters.add(new QFilter("mftentryseq.id", "in", entryIds));
        DataSet dataset = QueryServiceHelper.queryDataSet(algoKey,
                "sfc_xmanftech",
                "mftentryseq.id orderentryid",
                filters.toArray(new QFilter[3]),
                null);
        try {
            for (Row row : dataset) {
                orderEntryIds.add(row.getLong("orderentryid"));
            }
        } finally {
            if (dataset != null) {
                dataset.close();
            }
        }
        return orderEntryIds;
    }


}
