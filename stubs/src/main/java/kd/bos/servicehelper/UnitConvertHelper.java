// Platform stand-in: converts a quantity between measure units by their factors to the base unit.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class UnitConvertHelper {

    /** qty x the source unit's factor / the new unit's factor; a unit not found: a message into errMsg, qty back unchanged. */
    public static BigDecimal calculateNewQty(BigDecimal qty, Long newUnitId, Long srcUnitId, Long materialId, StringBuilder errMsg) {
        Map<Object, DynamicObject> units = BusinessDataServiceHelper.store("bd_measureunits");
        DynamicObject newUnit = units.get(newUnitId);
        DynamicObject srcUnit = units.get(srcUnitId);
        if (newUnit == null || srcUnit == null) {
            errMsg.append("Measure unit not found: ").append(newUnit == null ? newUnitId : srcUnitId);
            return qty;
        }
        return qty.multiply(srcUnit.getBigDecimal("factor")).divide(newUnit.getBigDecimal("factor"), MathContext.DECIMAL64);
    }
}
