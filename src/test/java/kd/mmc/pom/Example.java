/*
 * The start: plays the host's part. It stores sample records in the platform stand-in, runs each
 * job of the project in turn and prints what each returns or leaves in the store. The tests build
 * their records with the same helpers.
 */
package kd.mmc.pom;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pom.business.errordatadeal.DerictSendErrorDataScheduleTask;
import kd.mmc.pom.business.errordatadeal.MoveMaterialsErrorDataScheduleTask;
import kd.mmc.pom.business.mftorder.MftOrderCreateManuInBusiness;
import kd.mmc.pom.business.mftorder.OrderAllToOutServiceHelper;

/**
 * Static fields run in declaration order when the class loads, so the units, org and materials are
 * saved before any order refers to them, and every test that touches this class shares the same
 * records.
 */
public class Example {

    /**
     * The conversion rule id used for every push from pom_mftorder to the receipt bill, here and
     * in the tests.
     */
    public static final String RULE = "pom_mftorder_to_manuinbill";

    public static final DynamicObject PCS = save("bd_measureunits", "number", "pcs", "factor", BigDecimal.ONE);

    /**
     * With a factor of 12 pieces per box, the order rows below work out: 10 boxes give a baseqty
     * of 120 and 5 boxes give 60.
     */
    public static final DynamicObject BOX = save("bd_measureunits", "number", "box", "factor", new BigDecimal(12));

    /**
     * The book date lies 40 days in the past; when the book date is not the business date, the
     * latest-date comparison then keeps the business date for rows of this org.
     */
    public static final DynamicObject ORG = save("bos_org", "number", "org", "bookdate", daysFromNow(-40));

    public static final DynamicObject MATERIAL1 = material("M1");

    public static final DynamicObject MATERIAL2 = material("M2");

    public static final DynamicObject WAREHOUSE1 = save("bd_warehouse", "number", "W1");

    public static final DynamicObject WAREHOUSE2 = save("bd_warehouse", "number", "W2");

    public static final DynamicObject LOCATION = save("bd_location", "number", "L1");

    /**
     * closeclear true makes closing an order of this transaction type clear the WIP quantities of
     * its pom_mftstock bills.
     */
    public static final DynamicObject CLOSE_CLEAR = save("mpdm_transactiontype", "number", "T1", "closeclear", true);

    public static DynamicObject set(DynamicObject record, Object... fieldValues) {
        // Arguments are read as field/value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last field, and a non-String field name throws
        // ClassCastException.
        for (int i = 0; i < fieldValues.length; i += 2) {
            record.set((String)fieldValues[i], fieldValues[i + 1]);
        }
        return record;
    }

    public static DynamicObject save(String entityName, Object... fieldValues) {
        DynamicObject record = set(BusinessDataServiceHelper.newDynamicObject(entityName), fieldValues);
        // Fields are set before the save, so what is stored already carries them.
        SaveServiceHelper.save(new DynamicObject[] {record});
        return record;
    }

    public static boolean stored(DynamicObject record) {
        // Looks the record up by primary key in the store of its entity, so deleted records report
        // false.
        return BusinessDataServiceHelper.store(record.getDataEntityType().getName()).containsKey(record.getPkValue());
    }

    public static Date daysFromNow(int days) {
        // The long literal keeps the product out of int range; for -40 days, 40 × 86,400,000 =
        // 3,456,000,000, which exceeds the int maximum of 2,147,483,647.
        return new Date(System.currentTimeMillis() + days * 86400000L);
    }

    private static DynamicObject material(String number) {
        DynamicObject material = save("bd_material", "number", number);
        // masterid points to the material itself, so an order row's material.masterid.id equals
        // the material's own id, which is the key getOrderEntryData builds on.
        material.set("masterid", material);
        return material;
    }

    /** A production order: a main-product row of 10 boxes of M1, and under it a row of 5 boxes of M2. */
    public static DynamicObject newOrder(String billno, DynamicObject transactionType) {
        // Each call saves a new order even when the bill number repeats, which is how two orders
        // come to share a number.
        DynamicObject order = set(BusinessDataServiceHelper.newDynamicObject("pom_mftorder"),
            "billno", billno, "billstatus", "C", "org", ORG, "transactiontype", transactionType);
        DynamicObjectCollection rows = order.getDynamicObjectCollection("treeentryentity");
        // pid 0 marks this row as top level; the child row gets its pid only after the save.
        DynamicObject main = set(rows.addNew(), "pid", 0L, "producttype", "C", "material", MATERIAL1, "qty", new BigDecimal(10), "baseqty", new BigDecimal(120));
        DynamicObject child = set(rows.addNew(), "producttype", "B", "material", MATERIAL2, "qty", new BigDecimal(5), "baseqty", new BigDecimal(60));
        // The units, warehouse, inward org and starting bizstatus A are shared by both rows.
        for (DynamicObject row : rows) {
            set(row, "unit", BOX, "baseunit", PCS, "warehouse", WAREHOUSE1, "inwardorg", ORG, "bizstatus", "A");
        }
        SaveServiceHelper.save(new DynamicObject[] {order});
        // The main row's primary key is read after the save; this pid is the link that closing the
        // main row follows to close the child.
        child.set("pid", main.getPkValue());
        return order;
    }

    public static Set<Long> ids(DynamicObject... records) {
        // Every primary key is cast to Long, so only records with Long keys can be passed.
        return Arrays.stream(records).map(record -> (Long)record.getPkValue()).collect(Collectors.toSet());
    }

    public static DynamicObject row(DynamicObject order, int index) {
        // Rows keep insertion order: index 0 is the main row and 1 is the child.
        return order.getDynamicObjectCollection("treeentryentity").get(index);
    }

    public static Map<String, Object> line(Object... keyValues) {
        Map<String, Object> line = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            line.put((String)keyValues[i], keyValues[i + 1]);
        }
        return line;
    }

    /** Logs of each optype: C of 32 days ago, C of today, A and B naming pom_mftstock bills; then those bills and one that no log names. */
    public static DynamicObject[] seedLogs(String logEntity) {
        // The array order below is the one runLogTask's labels and the test's expected array
        // depend on; only the A and B logs name a record through entitynumber and dataid.
        DynamicObject namedByA = save("pom_mftstock", "billno", "named by A");
        DynamicObject namedByB = save("pom_mftstock", "billno", "named by B");
        return new DynamicObject[] {save(logEntity, "optype", "C", "opdate", daysFromNow(-32)), save(logEntity, "optype", "C", "opdate", new Date()),
            save(logEntity, "optype", "A", "opdate", new Date(), "entitynumber", "pom_mftstock", "dataid", namedByA.getPkValue()),
            save(logEntity, "optype", "B", "opdate", new Date(), "entitynumber", "pom_mftstock", "dataid", namedByB.getPkValue()),
            namedByA, namedByB, save("pom_mftstock", "billno", "named by none")};
    }

    /** One row into a table of route scm, its values as parameters. */
    public static void insert(String table, Object... values) {
        // One placeholder per value, so three values give "VALUES (?, ?, ?)"; the values must come
        // in the table's column order.
        DB.execute(DBRoute.of("scm"), "INSERT INTO " + table + " VALUES (" + String.join(", ", Collections.nCopies(values.length, "?")) + ")", values);
    }

    /** A pom_mftstock bill of the order row, a stock row per WIP quantity. */
    public static DynamicObject newStock(DynamicObject orderRow, BigDecimal... wipQtys) {
        // orderentryid ties the bill to the order row; WIP clearing finds pom_mftstock bills by
        // this field.
        DynamicObject stock = save("pom_mftstock", "orderentryid", orderRow.getPkValue());
        for (BigDecimal wipQty : wipQtys) {
            // Each WIP quantity becomes one stockentry row, so passing 8 and 2 gives two rows.
            stock.getDynamicObjectCollection("stockentry").addNew().set("wipqty", wipQty);
        }
        return stock;
    }

    private static String number(Object reference) {
        // A null reference prints as null; any other reference must be a DynamicObject.
        return reference == null ? null : ((DynamicObject)reference).getString("number");
    }

    private static void runLogTask(AbstractTask task, String logEntity) {
        DynamicObject[] seeded = seedLogs(logEntity);
        // The task runs with an empty parameter map; afterwards each seeded record is checked
        // against the store.
        task.execute(new RequestContext(), new HashMap<>());
        String[] labels = {"C log of 32 days ago", "C log of today", "A log", "B log", "bill named by A", "bill named by B", "bill named by none"};
        System.out.println(task.getClass().getSimpleName() + " on " + logEntity + ":");
        // The labels line up with seedLogs' array, so the i-th label describes the i-th seeded
        // record.
        for (int i = 0; i < seeded.length; i++) {
            System.out.println("  " + labels[i] + ": " + (stored(seeded[i]) ? "stays" : "gone"));
        }
    }

    public static void main(String[] args) {
        // Each task is seeded with its own log entity, so each run sees a fresh set of logs and
        // bills.
        runLogTask(new DerictSendErrorDataScheduleTask(), "pom_directsend_log");
        runLogTask(new MoveMaterialsErrorDataScheduleTask(), "pom_movematerials_log");

        DynamicObject order = newOrder("MO-001", CLOSE_CLEAR);
        DynamicObject mainRow = row(order, 0);
        DynamicObject childRow = row(order, 1);
        MftOrderCreateManuInBusiness business = new MftOrderCreateManuInBusiness();
        // One line of 4 boxes of M1 into W2 at L1; inqty is an Integer, which getInQty reads
        // through its text.
        List<Map<String, Object>> lines = Collections.singletonList(line("materialnumber", "M1", "inqty", 4, "warehouse", "W2", "location", "L1"));
        System.out.println("createManuInBill, 4 boxes of M1 into W2/L1: " + business.createManuInBill("MO-001", lines, RULE));
        // A null line list takes the whole-order path; the empty bill number below is expected to
        // come back as an error map.
        System.out.println("createManuInBill, the whole order: " + business.createManuInBill("MO-001", null, RULE));
        System.out.println("createManuInBill, no bill number: " + business.createManuInBill("", null, RULE));
        DynamicObject receipt = null;
        // Only the last bill yielded by the store is left in receipt once the loop ends.
        for (DynamicObject bill : BusinessDataServiceHelper.store("im_mdc_mftmanuinbill").values()) {
            receipt = bill;
            for (DynamicObject entry : receipt.getDynamicObjectCollection("billentry")) {
                System.out.println("  " + receipt.getString("billno") + ": material " + number(entry.get("material")) + ", qty " + entry.get("qty")
                    + ", baseqty " + entry.get("baseqty") + ", receivalqty " + entry.get("receivalqty") + ", warehouse "
                    + number(entry.get("warehouse")) + ", location " + number(entry.get("location")));
            }
        }
        // The whole-order receipt is audited; the first one stays unaudited.
        receipt.set("billstatus", "C");

        Set<Long> orderIds = ids(order);
        Set<Long> rowIds = ids(mainRow, childRow);
        System.out.println("order " + orderIds + ", main row " + mainRow.getPkValue() + ", child row " + childRow.getPkValue());
        // The false flag and the row and order id sets are passed as they are; the result maps
        // each row id to target entities and their bill ids.
        Map<Long, Map<String, HashSet<Long>>> targetBills = OrderAllToOutServiceHelper.getTargetBills(false, rowIds, orderIds);
        System.out.println("getTargetBills: " + targetBills);
        System.out.println("transferUnAuditBills: " + OrderAllToOutServiceHelper.transferUnAuditBills(targetBills));

        // Main row: issued 10, rejected 4; child row: nothing issued, 3 allotted.
        insert("t_pom_mftorderentry_s", 1L, "MS-1", order.getPkValue(), mainRow.getPkValue(), 11L);
        insert("t_pom_mftorderentry_s", 2L, "MS-2", order.getPkValue(), childRow.getPkValue(), 12L);
        insert("t_pom_manustockentry", 11L, new BigDecimal(10));
        insert("t_pom_manustockentry", 12L, BigDecimal.ZERO);
        // The second column holds the rejected quantity and the fourth the allotted quantity,
        // matching the figures in the comment above.
        insert("t_pom_manustockentry_a", 11L, new BigDecimal(4), BigDecimal.ZERO, BigDecimal.ZERO);
        insert("t_pom_manustockentry_a", 12L, BigDecimal.ZERO, BigDecimal.ZERO, new BigDecimal(3));
        System.out.println("getExistsOutInv: " + OrderAllToOutServiceHelper.getExistsOutInv(rowIds, orderIds));
        // Main row: 5 reported and 5 qualified; child row: nothing reported.
        insert("t_pom_mftorderentry_m", 21L, "MT-1", order.getPkValue(), mainRow.getPkValue());
        insert("t_pom_mftorderentry_m", 22L, "MT-2", order.getPkValue(), childRow.getPkValue());
        insert("t_pom_manftechentry", 21L, new BigDecimal(5), new BigDecimal(5), BigDecimal.ZERO);
        insert("t_pom_manftechentry", 22L, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
        insert("t_pom_manftechentry_e", 21L, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
        insert("t_pom_manftechentry_e", 22L, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
        System.out.println("getExistsReport: " + OrderAllToOutServiceHelper.getExistsReport(rowIds, orderIds));

        // Change bills: unaudited ones for the main row's stock and the child row's process, audited ones for the others.
        save("pom_xmftstock", "billstatus", "A", "orderid", order.getPkValue(), "orderentryid", mainRow.getPkValue());
        save("pom_xmftstock", "billstatus", "C", "orderid", order.getPkValue(), "orderentryid", childRow.getPkValue());
        save("sfc_xmanftech", "billstatus", "B", "manufactureorderid", order.getPkValue(), "mftentryseq", childRow.getPkValue());
        save("sfc_xmanftech", "billstatus", "C", "manufactureorderid", order.getPkValue(), "mftentryseq", mainRow.getPkValue());
        System.out.println("getOrderEntryIds4UnAuditXmftstock: " + OrderAllToOutServiceHelper.getOrderEntryIds4UnAuditXmftstock(rowIds, orderIds));
        System.out.println("getOrderEntryIds4UnAuditXmanftech: " + OrderAllToOutServiceHelper.getOrderEntryIds4UnAuditXmanftech(rowIds, orderIds));

        // Two stock rows, 8 and 2, tied to the main row; the order's transaction type has
        // closeclear true, so closing the row is expected to clear both.
        DynamicObject stock = newStock(mainRow, new BigDecimal(8), new BigDecimal(2));
        // Only the main row's id is passed; the child row is reached through its pid.
        OrderAllToOutServiceHelper.closeSrcOrder(ids(mainRow), new DynamicObject[] {order});
        System.out.println("closeSrcOrder on the main row:");
        for (DynamicObject row : order.getDynamicObjectCollection("treeentryentity")) {
            System.out.println("  row " + row.getPkValue() + ": bizstatus " + row.get("bizstatus") + ", closetime " + row.get("closetime")
                + ", closebookdate " + row.get("closebookdate"));
        }
        System.out.println("  order billstatus " + order.get("billstatus") + ", stock wipqty "
            + stock.getDynamicObjectCollection("stockentry").stream().map(entry -> entry.get("wipqty")).collect(Collectors.toList()));
    }
}
