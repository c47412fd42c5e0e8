// Stand-in for the platform's row counter: how many rows of a data set give each value of a function.
package cn.cerc.db.other;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

public class CountRecord {
    private final DataSet dataSet;
    private final Map<String, Integer> items = new LinkedHashMap<>();

    public CountRecord(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    /** Counts the rows by the value the function gives for each. */
    public CountRecord run(Function<DataRow, String> function) {
        items.clear();
        for (DataRow row : dataSet.records())
            items.merge(function.apply(row), 1, Integer::sum);
        return this;
    }

    public int getCount(String value) {
        return items.getOrDefault(value, 0);
    }

    public Map<String, Integer> items() {
        return items;
    }
}
