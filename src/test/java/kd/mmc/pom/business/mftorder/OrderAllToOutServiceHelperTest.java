/*
 * Order release checks (downstream bills, stock issue, process reports, change bills) and the
 * closing of order rows.
 */
package kd.mmc.pom.business.mftorder;

import static kd.mmc.pom.Example.daysFromNow;
import static kd.mmc.pom.Example.ids;
import static kd.mmc.pom.Example.insert;
import static kd.mmc.pom.Example.newOrder;
import static kd.mmc.pom.Example.newStock;
import static kd.mmc.pom.Example.row;
import static kd.mmc.pom.Example.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pom.Example;

class OrderAllToOutServiceHelperTest {

    /**
     * Order id 9000 exists only in the rows inserted below; no order record is saved for it.
     */
    private static final Set<Long> ORDER = Collections.singleton(9000L);

    private static final BigDecimal ZERO = BigDecimal.ZERO;

    private static Set<Long> rows(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    /**
     * Builds a target map for one row that holds one bill of one entity.
     */
    private static Map<Long, Map<String, HashSet<Long>>> downstream(Long rowId, String entityName, Long billId) {
        Map<String, HashSet<Long>> bills = new HashMap<>();
        bills.put(entityName, new HashSet<>(Collections.singleton(billId)));
        return Collections.singletonMap(rowId, bills);
    }

    @Test
    void aReceiptIsAnUnauditedDownstreamBillAndStockTargetsAreSkipped() {
        DynamicObject order = newOrder("T-TRACK", Example.CLOSE_CLEAR);
        Long rowId = (Long)row(order, 0).getPkValue();
        new MftOrderCreateManuInBusiness().createManuInBill("T-TRACK", null, Example.RULE);
        // Only row 0 is asked about, so the receipt for the whole order shows up as a target of
        // that single row.
        Map<Long, Map<String, HashSet<Long>>> targets = OrderAllToOutServiceHelper.getTargetBills(true, rows(rowId), ids(order));
        assertEquals(Collections.singleton(rowId), targets.keySet());
        Long receiptId = targets.get(rowId).get("im_mdc_mftmanuinbill").iterator().next();
        // The receipt is still unaudited, so the row maps to true.
        assertEquals(Collections.singletonMap(rowId, true), OrderAllToOutServiceHelper.transferUnAuditBills(targets));

        BusinessDataServiceHelper.store("im_mdc_mftmanuinbill").get(receiptId).set("billstatus", "C");
        // Once the receipt has status C, the same targets give false.
        assertEquals(Collections.singletonMap(rowId, false), OrderAllToOutServiceHelper.transferUnAuditBills(targets));
        DynamicObject stock = save("pom_mftstock", "billstatus", "A");
        // A pom_mftstock bill with status A still gives false, so stock bills are not counted as
        // unaudited downstream bills.
        assertEquals(Collections.singletonMap(rowId, false),
            OrderAllToOutServiceHelper.transferUnAuditBills(downstream(rowId, "pom_mftstock", (Long)stock.getPkValue())));
    }

    @Test
    void netIssueAndAllotQuantitiesSetTheirFlags() {
        // rows 9001: issued 10, rejected 10; 9002: issued 4, rejected 4, fed 1; 9003: allotted 2
        for (long row = 9001; row <= 9003; row++) {
            // The link id is the row id plus 100, so row 9001 joins stock entries 9101.
            insert("t_pom_mftorderentry_s", row, "S" + row, 9000L, row, row + 100);
        }
        insert("t_pom_manustockentry", 9101L, BigDecimal.TEN);
        insert("t_pom_manustockentry", 9102L, new BigDecimal(4));
        insert("t_pom_manustockentry", 9103L, ZERO);
        insert("t_pom_manustockentry_a", 9101L, BigDecimal.TEN, ZERO, ZERO);
        insert("t_pom_manustockentry_a", 9102L, new BigDecimal(4), BigDecimal.ONE, ZERO);
        insert("t_pom_manustockentry_a", 9103L, ZERO, ZERO, new BigDecimal(2));
        Map<Long, Map<String, Boolean>> expected = new HashMap<>();
        // Row 9001 nets to zero, 10 issued against 10 rejected, and is absent from the map; 9002
        // nets 4 − 4 + 1 = 1 and gets the out-bill flag.
        expected.put(9002L, Collections.singletonMap("exisOutBill", true));
        // Row 9003 issued nothing but has 2 allotted, so it gets only the transfer flag.
        expected.put(9003L, Collections.singletonMap("exisTransferBill", true));
        assertEquals(expected, OrderAllToOutServiceHelper.getExistsOutInv(rows(9001L, 9002L, 9003L), ORDER));
    }

    @Test
    void aNonzeroReportSumMarksTheRow() {
        // row 9011: nothing reported; 9012: 3 reworked
        insert("t_pom_mftorderentry_m", 9111L, "M9011", 9000L, 9011L);
        insert("t_pom_mftorderentry_m", 9112L, "M9012", 9000L, 9012L);
        insert("t_pom_manftechentry", 9111L, ZERO, ZERO, ZERO);
        insert("t_pom_manftechentry", 9112L, ZERO, ZERO, ZERO);
        insert("t_pom_manftechentry_e", 9111L, ZERO, ZERO, ZERO);
        insert("t_pom_manftechentry_e", 9112L, ZERO, ZERO, new BigDecimal(3));
        // Row 9011 sums to zero and is absent from the map; 9012's 3 in the last column of the _e
        // table marks it true.
        assertEquals(Collections.singletonMap(9012L, true), OrderAllToOutServiceHelper.getExistsReport(rows(9011L, 9012L), ORDER));
    }

    @Test
    void onlyChangeBillsNotInStatusCCount() {
        save("pom_xmftstock", "billstatus", "A", "orderid", 9000L, "orderentryid", 9021L);
        save("pom_xmftstock", "billstatus", "C", "orderid", 9000L, "orderentryid", 9022L);
        save("sfc_xmanftech", "billstatus", "C", "manufactureorderid", 9000L, "mftentryseq", 9021L);
        save("sfc_xmanftech", "billstatus", "B", "manufactureorderid", 9000L, "mftentryseq", 9022L);
        // Stock change bill with status A counts for 9021, while 9022's bill with status C does
        // not.
        assertEquals(rows(9021L), OrderAllToOutServiceHelper.getOrderEntryIds4UnAuditXmftstock(rows(9021L, 9022L), ORDER));
        // Process change bill with status B counts for 9022, while 9021's bill with status C does
        // not.
        assertEquals(rows(9022L), OrderAllToOutServiceHelper.getOrderEntryIds4UnAuditXmanftech(rows(9021L, 9022L), ORDER));
    }

    @Test
    void closingTheMainRowClosesItsChildAndTheOrderOnlyWhenEveryRowIsClosed() {
        DynamicObject order = newOrder("T-CLOSE", Example.CLOSE_CLEAR);
        // Only row 0 is passed; the child row closes because its pid names row 0.
        OrderAllToOutServiceHelper.closeSrcOrder(ids(row(order, 0)), new DynamicObject[] {order});
        assertEquals("C", row(order, 0).getString("bizstatus"));
        assertNotNull(row(order, 0).get("closetime"));
        assertEquals("C", row(order, 1).getString("bizstatus"));
        // Both rows are now closed, so the order moves from C to D.
        assertEquals("D", order.getString("billstatus"));

        DynamicObject partly = newOrder("T-CLOSE-PART", Example.CLOSE_CLEAR);
        // A second top-level row is added and saved so it has a key; it is not passed to
        // closeSrcOrder.
        Example.set(partly.getDynamicObjectCollection("treeentryentity").addNew(), "pid", 0L, "producttype", "C", "bizstatus", "A");
        SaveServiceHelper.save(new DynamicObject[] {partly});
        OrderAllToOutServiceHelper.closeSrcOrder(ids(row(partly, 0)), new DynamicObject[] {partly});
        // The extra row stays open, so the order keeps status C.
        assertEquals("A", row(partly, 2).getString("bizstatus"));
        assertEquals("C", partly.getString("billstatus"));
    }

    @Test
    void workInProcessIsClearedOnlyWhenTheTransactionTypeSaysSo() {
        DynamicObject clearing = newOrder("T-WIP-CLEAR", Example.CLOSE_CLEAR);
        DynamicObject keeping = newOrder("T-WIP-KEEP", save("mpdm_transactiontype", "number", "T2", "closeclear", false));
        DynamicObject cleared = newStock(row(clearing, 0), BigDecimal.TEN);
        DynamicObject kept = newStock(row(keeping, 0), BigDecimal.TEN);
        // Both orders are closed in one call; only the one whose transaction type has closeclear
        // true loses its WIP.
        OrderAllToOutServiceHelper.closeSrcOrder(ids(row(clearing, 0), row(keeping, 0)), new DynamicObject[] {clearing, keeping});
        assertEquals(ZERO, cleared.getDynamicObjectCollection("stockentry").get(0).getBigDecimal("wipqty"));
        assertEquals(BigDecimal.TEN, kept.getDynamicObjectCollection("stockentry").get(0).getBigDecimal("wipqty"));
    }

    @Test
    void whenBookDateIsNotBizDateTheCloseBookDateIsTheLatestOfNowAndTheOrgsBookDates() {
        // A parameter record with false switches on the latest-date comparison for every close in
        // this test.
        DynamicObject param = save("mpdm_param", "bookdateequalsbizdate", false);
        try {
            DynamicObject order = newOrder("T-BOOKDATE", Example.CLOSE_CLEAR);
            order.set("org", save("bos_org", "number", "T-ORG1", "bookdate", daysFromNow(1)));
            // The inward org's book date, two days ahead, is the latest of the three dates, so it
            // becomes the close book date.
            row(order, 0).set("inwardorg", save("bos_org", "number", "T-ORG2", "bookdate", daysFromNow(2)));
            DynamicObject pastOrgs = newOrder("T-BOOKDATE-PAST", Example.CLOSE_CLEAR);
            OrderAllToOutServiceHelper.closeSrcOrder(ids(row(order, 0), row(pastOrgs, 0)), new DynamicObject[] {order, pastOrgs});
            assertEquals(row(order, 0).getDynamicObject("inwardorg").get("bookdate"), row(order, 0).get("closebookdate"));
            // The child row gets its close book date from the main row's close, so the two are
            // equal.
            assertEquals(row(order, 0).get("closebookdate"), row(order, 1).get("closebookdate"));
            // Both orgs of this order have a book date 40 days back, so the business date wins,
            // and it equals the close time.
            assertEquals(row(pastOrgs, 0).get("closetime"), row(pastOrgs, 0).get("closebookdate"));
        } finally {
            // Removing the parameter record restores the no-record case, where the book date is
            // the business date, for the other tests.
            BusinessDataServiceHelper.store("mpdm_param").remove(param.getPkValue());
        }
    }
}
