// Stand-in for the platform's column totals: the named fields summed over every row of a data set.
package cn.cerc.db.other;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

public class SumRecord extends DataRow {
    private static final long serialVersionUID = 1L;
    private final transient DataSet dataSet;
    private final List<String> sumFields = new ArrayList<>();

    public SumRecord(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public SumRecord addField(String... fields) {
        Collections.addAll(sumFields, fields);
        return this;
    }

    /** Sums the fields over all rows into this record. */
    public SumRecord run() {
        for (String field : sumFields) {
            double total = 0;
            for (DataRow row : dataSet.records())
                total += row.getDouble(field);
            setValue(field, total);
        }
        return this;
    }
}
