// Platform stand-in: a source row and the target rows made from it.
package kd.bos.entity.botp.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

public class BFRowLinkDownNode {

    private final BFRowId rowId;

    private final Map<BFRowId, BFRowLinkDownNode> tNodes = new LinkedHashMap<>();

    public BFRowLinkDownNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    public Map<BFRowId, BFRowLinkDownNode> getTNodes() {
        return tNodes;
    }
}
