/*
 * Receipts from a production order: the line path and the whole-order path, the checks made before
 * the push, and the failures after it.
 */
package kd.mmc.pom.business.mftorder;

import static kd.mmc.pom.Example.line;
import static kd.mmc.pom.Example.newOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pom.Example;

class MftOrderCreateManuInBusinessTest {

    @SafeVarargs
    private static Map<String, Object> create(String billno, String rule, Map<String, Object>... lines) {
        // With no lines, null is passed instead of an empty list, which selects the whole-order
        // path.
        return new MftOrderCreateManuInBusiness().createManuInBill(billno, lines.length == 0 ? null : Arrays.asList(lines), rule);
    }

    /** The rows of the receipt that a successful call names: material number, qty, baseqty, receivalqty, warehouse, location. */
    private static String receiptRows(Map<String, Object> result) {
        // On success the message carries the new receipt's bill number, which is then used to load
        // the receipt.
        assertEquals(Boolean.TRUE, result.get("success"));
        assertEquals("0", result.get("errorCode"));
        DynamicObject receipt = BusinessDataServiceHelper.load("im_mdc_mftmanuinbill", "billentry",
            new QFilter("billno", "=", result.get("message")).toArray())[0];
        StringBuilder rows = new StringBuilder();
        for (DynamicObject row : receipt.getDynamicObjectCollection("billentry")) {
            // A row without a location appends the text null.
            DynamicObject location = row.getDynamicObject("location");
            rows.append(row.getDynamicObject("material").getString("number")).append(' ').append(row.getBigDecimal("qty")).append(' ')
                .append(row.getBigDecimal("baseqty")).append(' ').append(row.getBigDecimal("receivalqty")).append(' ')
                .append(row.getDynamicObject("warehouse").getString("number")).append(' ')
                .append(location == null ? null : location.getString("number")).append(';');
        }
        return rows.toString();
    }

    @Test
    void lineCutsTheRowDownConvertsTheBaseQuantityAndSetsWarehouseAndLocation() {
        newOrder("T-LINE", Example.CLOSE_CLEAR);
        // inqty is the String "4", read through its text like an Integer would be.
        Map<String, Object> result = create("T-LINE", Example.RULE, line("materialnumber", "M1", "inqty", "4", "warehouse", "W2", "location", "L1"));
        // 4 boxes × 12 pieces give a baseqty and receivalqty of 48; the line's W2 and L1 replace
        // the row's W1 and empty location.
        assertEquals("M1 4 48 48 W2 L1;", receiptRows(result));
    }

    @Test
    void noLinesReceivesTheWholeOrder() {
        newOrder("T-WHOLE", Example.CLOSE_CLEAR);
        // With no lines, each order row is received in full, 10 × 12 = 120 and 5 × 12 = 60,
        // keeping W1 and no location.
        assertEquals("M1 10 120 120 W1 null;M2 5 60 60 W1 null;", receiptRows(create("T-WHOLE", Example.RULE)));
    }

    @Test
    void checksBeforeThePushReturnTheirErrorCodes() {
        newOrder("T-CHECK", Example.CLOSE_CLEAR);
        newOrder("T-TWICE", Example.CLOSE_CLEAR);
        newOrder("T-TWICE", Example.CLOSE_CLEAR);
        Example.save("bd_material", "number", "T-NOT-IN-ORDER");
        // Each call fails at a different check: empty number, no order, two orders sharing the
        // number, line without material, zero quantity, the same material twice, unknown material,
        // and a material not in the order.
        List<Map<String, Object>> results = Arrays.asList(create("", Example.RULE), create("T-NONE", Example.RULE), create("T-TWICE", Example.RULE),
            create("T-CHECK", Example.RULE, line("inqty", 1)),
            create("T-CHECK", Example.RULE, line("materialnumber", "M1", "inqty", BigDecimal.ZERO)),
            create("T-CHECK", Example.RULE, line("materialnumber", "M1", "inqty", 1), line("materialnumber", "M1", "inqty", 2)),
            create("T-CHECK", Example.RULE, line("materialnumber", "T-UNKNOWN", "inqty", 1)),
            create("T-CHECK", Example.RULE, line("materialnumber", "T-NOT-IN-ORDER", "inqty", 1)));
        for (int i = 0; i < results.size(); i++) {
            // Codes are built as "pom.10000" plus position, so the i-th call must return the i-th
            // code; this pattern holds only for up to nine cases.
            assertEquals("pom.10000" + (i + 1), results.get(i).get("errorCode"));
            assertEquals(Boolean.FALSE, results.get(i).get("success"));
        }
    }

    @Test
    void moreThanTheRowHoldsAndAnUnknownRuleThrow() {
        newOrder("T-FAIL", Example.CLOSE_CLEAR);
        // 11 boxes exceed the row's 10 and must throw; a rule id with no rule behind it must throw
        // as well.
        assertThrows(KDBizException.class, () -> create("T-FAIL", Example.RULE, line("materialnumber", "M1", "inqty", 11)));
        assertThrows(KDBizException.class, () -> create("T-FAIL", "no_such_rule"));
    }
}
