// Stand-in for the platform's document status: the ordinal is the value kept in a document's status column.
package site.diteng.common.admin.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public enum TBStatusEnum {
    未生效,
    已生效,
    已送签,
    已作废;

    /** Choices of a status filter: -2 stands for every document that is not voided. */
    public static final Map<String, String> statusMap = new LinkedHashMap<>();

    static {
        statusMap.put("-2", "所有状态");
        for (TBStatusEnum item : values())
            statusMap.put(String.valueOf(item.ordinal()), item.name());
    }
}
