// Platform stand-in: converts source bills into target bills by a rule read from botp/<ruleId>.properties.
package kd.bos.servicehelper.botp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Unlike the platform's conversion, which can also map header fields, evaluate formula expressions
 * and group or merge source bills as the rule sets, this push only copies entry fields one to one
 * from a single source entry into a single target entry, and always makes one target bill per
 * source bill.
 */
public class ConvertServiceHelper {

    /**
     * One target bill per source bill, one target row per selected source row (every row when the
     * selection names none), entry.<target field>=<source field> copied; each link is kept.
     */
    public static ConvertOperationResult push(PushArgs args) {
        Properties rule = new Properties();
        try (InputStream in = ConvertServiceHelper.class.getResourceAsStream("/botp/" + args.getRuleId() + ".properties")) {
            if (in == null) {
                return new ConvertOperationResult(false, "No conversion rule " + args.getRuleId(), null);
            }
            rule.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String source = args.getSourceEntityNumber();
        String target = args.getTargetEntityNumber();
        if (!source.equals(rule.getProperty("source")) || !target.equals(rule.getProperty("target"))) {
            return new ConvertOperationResult(false, "Conversion rule " + args.getRuleId() + " does not convert " + source + " to " + target, null);
        }
        Long sourceTableId = EntityMetadataCache.getTableId(source);
        Long targetTableId = EntityMetadataCache.getTableId(target);
        Map<Object, DynamicObject> targetBills = new LinkedHashMap<>();
        for (ListSelectedRow selected : args.getSelectedRows()) {
            DynamicObject sourceBill = BusinessDataServiceHelper.store(source).get(selected.getPrimaryKeyValue());
            DynamicObject targetBill = targetBills.computeIfAbsent(sourceBill.getPkValue(), id -> {
                DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(target);
                SaveServiceHelper.assignIds(bill);
                return bill;
            });
            for (DynamicObject sourceRow : sourceBill.getDynamicObjectCollection(rule.getProperty("sourceentry"))) {
                if (selected.getEntryPrimaryKeyValue() != null && !selected.getEntryPrimaryKeyValue().equals(sourceRow.getPkValue())) {
                    continue;
                }
                DynamicObject targetRow = targetBill.getDynamicObjectCollection(rule.getProperty("targetentry")).addNew();
                for (String key : rule.stringPropertyNames()) {
                    if (key.startsWith("entry.")) {
                        targetRow.set(key.substring("entry.".length()), sourceRow.get(rule.getProperty(key)));
                    }
                }
                SaveServiceHelper.assignIds(targetRow);
                BFTrackerServiceHelper.LINKS.add(new BFRowId[] {
                    new BFRowId(sourceTableId, (Long)sourceBill.getPkValue(), (Long)sourceRow.getPkValue()),
                    new BFRowId(targetTableId, (Long)targetBill.getPkValue(), (Long)targetRow.getPkValue())});
            }
        }
        return new ConvertOperationResult(true, "", new ArrayList<>(targetBills.values()));
    }
}
