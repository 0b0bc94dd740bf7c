// Platform stand-in: the links between source rows and the target rows made from them by conversion.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;

public class BFTrackerServiceHelper {

    /** Each link: the source row, then the target row. */
    static final List<BFRowId[]> LINKS = new ArrayList<>();

    /** One node per given source row that has links, its target rows in getTNodes. */
    public static List<BFRowLinkDownNode> loadLinkDownNodes(String entityNumber, String entryKey, Long[] billIds, Long[] entryIds, OperateOption option) {
        Long tableId = EntityMetadataCache.getTableId(entityNumber);
        Map<Long, BFRowLinkDownNode> nodes = new LinkedHashMap<>();
        for (BFRowId[] link : LINKS) {
            BFRowId sourceRow = link[0];
            if (sourceRow.getMainTableId().equals(tableId) && Arrays.asList(billIds).contains(sourceRow.getBillId())
                && Arrays.asList(entryIds).contains(sourceRow.getEntryId())) {
                nodes.computeIfAbsent(sourceRow.getEntryId(), id -> new BFRowLinkDownNode(sourceRow)).getTNodes()
                    .put(link[1], new BFRowLinkDownNode(link[1]));
            }
        }
        return new ArrayList<>(nodes.values());
    }
}
