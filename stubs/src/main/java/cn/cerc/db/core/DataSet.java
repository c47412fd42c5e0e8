// Stand-in for the platform's data set: a head row, rows with a 1-based cursor, and a state with a message.
package cn.cerc.db.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

public class DataSet implements Iterable<DataRow>, Serializable {
    private static final long serialVersionUID = 1L;
    public static final int OK = 1;
    public static final int ERROR = 0;

    private final FieldDefs fields = new FieldDefs();
    private final RecordList records = new RecordList();
    private final List<DataRow> garbage = new ArrayList<>();
    private DataRow head;
    private int recNo = 0;
    private int fetchNo = -1;
    private int state = ERROR;
    private String message;
    private boolean meta;
    private boolean readonly;
    private boolean storage = true;

    public DataRow head() {
        if (head == null)
            head = new DataRow();
        return head;
    }

    public FieldDefs fields() {
        return fields;
    }

    /** The definition of one field, added when the data set does not have it yet. */
    public FieldMeta fields(String code) {
        return fields.add(code);
    }

    public RecordList records() {
        return records;
    }

    /** The rows of a data set; reversed() gives them last first (as a copy). */
    public static class RecordList extends ArrayList<DataRow> {
        private static final long serialVersionUID = 1L;

        public List<DataRow> reversed() {
            List<DataRow> list = new ArrayList<>(this);
            java.util.Collections.reverse(list);
            return list;
        }
    }

    /** Rows deleted since the data was read; the queries remove them from their table on post. */
    public List<DataRow> garbage() {
        return garbage;
    }

    public int size() {
        return records.size();
    }

    public boolean isEmpty() {
        return records.isEmpty();
    }

    public int recNo() {
        return recNo;
    }

    public DataSet setRecNo(int recNo) {
        if (recNo < 0 || recNo > records.size() + 1)
            throw new IndexOutOfBoundsException("recNo " + recNo + " of " + records.size());
        this.recNo = recNo;
        return this;
    }

    public boolean first() {
        fetchNo = -1;
        recNo = records.isEmpty() ? 0 : 1;
        return recNo > 0;
    }

    public boolean last() {
        recNo = records.size();
        return recNo > 0;
    }

    public boolean next() {
        if (recNo <= records.size())
            recNo++;
        return recNo <= records.size();
    }

    public boolean prior() {
        if (recNo > 0)
            recNo--;
        return recNo > 0;
    }

    public boolean bof() {
        return recNo == 0;
    }

    public boolean eof() {
        return records.isEmpty() || recNo > records.size() || recNo == 0;
    }

    /** Moves through every row from the first; returns false (and starts over next time) after the last. */
    public boolean fetch() {
        if (fetchNo + 1 < records.size()) {
            fetchNo++;
            recNo = fetchNo + 1;
            return true;
        }
        fetchNo = -1;
        return false;
    }

    public DataRow current() {
        if (recNo < 1 || recNo > records.size())
            return null;
        return records.get(recNo - 1);
    }

    public java.util.Optional<DataRow> currentRow() {
        return java.util.Optional.ofNullable(current());
    }

    public DataRow getRow(int index) {
        return records.get(index);
    }

    public DataRow createDataRow() {
        DataRow row = new DataRow(this, fields);
        records.add(row);
        recNo = records.size();
        return row;
    }

    public DataSet append() {
        createDataRow().setModified(true);
        return this;
    }

    public DataSet append(int index) {
        DataRow row = new DataRow(this, fields);
        records.add(index, row);
        recNo = index + 1;
        return this;
    }

    public DataSet edit() {
        if (current() == null)
            throw new IllegalStateException("no current record to edit");
        return this;
    }

    public DataSet post() {
        return this;
    }

    public DataSet delete() {
        DataRow row = current();
        if (row == null)
            throw new IllegalStateException("no current record to delete");
        records.remove(recNo - 1);
        garbage.add(row);
        if (fetchNo >= recNo - 1)
            fetchNo--;
        if (recNo > records.size())
            recNo = records.size();
        return this;
    }

    public DataSet clear() {
        records.clear();
        garbage.clear();
        fields.clear();
        head = null;
        recNo = 0;
        fetchNo = -1;
        return this;
    }

    public boolean locate(String fieldCodes, Object... values) {
        String[] codes = fieldCodes.split(";");
        if (codes.length != values.length)
            throw new IllegalArgumentException("locate needs one value per field: " + fieldCodes);
        for (int i = 0; i < records.size(); i++) {
            if (matches(records.get(i), codes, values)) {
                recNo = i + 1;
                return true;
            }
        }
        return false;
    }

    public DataRow lookup(String fieldCodes, Object... values) {
        String[] codes = fieldCodes.split(";");
        for (DataRow row : records)
            if (matches(row, codes, values))
                return row;
        return null;
    }

    private static boolean matches(DataRow row, String[] codes, Object[] values) {
        for (int i = 0; i < codes.length; i++) {
            Object value = row.getValue(codes[i]);
            Object want = values[i];
            if (want == null ? value != null : !sameValue(value, want))
                return false;
        }
        return true;
    }

    private static boolean sameValue(Object value, Object want) {
        if (value == null)
            return "".equals(want);
        if (value instanceof Number && want instanceof Number)
            return ((Number) value).doubleValue() == ((Number) want).doubleValue();
        // a date read from the database matches its text ("2024-05-01" finds 2024-05-01 00:00:00)
        // a date matches the same moment given as a date or time (FastDate 2024-05-01 finds 2024-05-01 00:00:00)
        if (value instanceof Datetime date && want instanceof Datetime other)
            return date.compareTo(other) == 0;
        if (value instanceof Datetime date && want instanceof String text && !text.isBlank()) {
            try {
                return date.compareTo(new Datetime(text)) == 0;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
        return DataRow.asString(value).equals(DataRow.asString(want));
    }

    private DataRow row() {
        DataRow row = current();
        if (row == null)
            throw new IllegalStateException("no current record");
        return row;
    }

    /** The current row to read from; with none (an empty set, or past the end) an empty row, whose values read as blank. */
    private DataRow readRow() {
        DataRow row = current();
        return row != null ? row : new DataRow(fields);
    }

    public DataSet setValue(String field, Object value) {
        row().setValue(field, value);
        return this;
    }

    public Object getValue(String field) {
        return readRow().getValue(field);
    }

    public String getString(String field) {
        return readRow().getString(field);
    }

    public double getDouble(String field) {
        return readRow().getDouble(field);
    }

    public double getDouble(String field, int scale) {
        return readRow().getDouble(field, scale);
    }

    public int getInt(String field) {
        return readRow().getInt(field);
    }

    public long getLong(String field) {
        return readRow().getLong(field);
    }

    public boolean getBoolean(String field) {
        return readRow().getBoolean(field);
    }

    public Datetime getDatetime(String field) {
        return readRow().getDatetime(field);
    }

    public FastDate getFastDate(String field) {
        return readRow().getFastDate(field);
    }

    public <T extends Enum<T>> T getEnum(String field, Class<T> clazz) {
        return readRow().getEnum(field, clazz);
    }

    public java.math.BigDecimal getBigDecimal(String field) {
        return readRow().getBigDecimal(field);
    }

    /** Whether the current row's value of the field is missing (null). */
    public boolean isNull(String field) {
        return readRow().getValue(field) == null;
    }

    /** Whether the data set has the field. */
    public boolean exists(String field) {
        return fields.exists(field);
    }

    /** The values of one field keyed by those of another, in row order. */
    public java.util.LinkedHashMap<String, String> toMap(String keyField, String valueField) {
        java.util.LinkedHashMap<String, String> map = new java.util.LinkedHashMap<>();
        for (DataRow row : records)
            map.put(row.getString(keyField), row.getString(valueField));
        return map;
    }

    /** This data set when its state is ok; otherwise its message is thrown. */
    public DataSet elseThrow() {
        if (isFail())
            throw new RuntimeException(message());
        return this;
    }

    public boolean hasValue(String field) {
        DataRow row = current();
        return row != null && row.hasValue(field);
    }

    /** Copies the given fields (all fields of the source when none is named) into the current row. */
    public DataSet copyRecord(DataRow source, String... fieldCodes) {
        if (fieldCodes.length == 0)
            source.items().forEach(this::setValue);
        else
            for (String field : fieldCodes)
                setValue(field, source.getValue(field));
        return this;
    }

    /** Copies each source field into the target field at the same place of the second list. */
    public DataSet copyRecord(DataRow source, String[] sourceFields, String[] targetFields) {
        if (sourceFields.length != targetFields.length)
            throw new IllegalArgumentException("copyRecord needs as many target fields as source fields");
        for (int i = 0; i < sourceFields.length; i++)
            setValue(targetFields[i], source.getValue(sourceFields[i]));
        return this;
    }

    /** Copies the source's fields into the current row, each as its own name or the mapped one. */
    public DataSet copyRecord(DataRow source, FieldDefs defs) {
        for (String field : defs.names())
            setValue(field, source.getValue(field));
        return this;
    }

    public DataSet appendDataSet(DataSet source) {
        for (DataRow row : source.records) {
            append();
            current().copyValues(row);
        }
        return this;
    }

    public DataSet appendDataSet(DataSet source, boolean withHead) {
        if (withHead)
            head().copyValues(source.head());
        return appendDataSet(source);
    }

    /** Sorts the rows by fields, each "code" or "code DESC"/"code ASC". */
    public DataSet setSort(String... fieldCodes) {
        Comparator<DataRow> cmp = null;
        for (String item : fieldCodes) {
            for (String part : item.split(",")) {
                String[] words = part.trim().split("\\s+");
                String field = words[0];
                boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
                Comparator<DataRow> c = (a, b) -> compare(a.getValue(field), b.getValue(field));
                if (desc)
                    c = c.reversed();
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
        }
        if (cmp != null)
            records.sort(cmp);
        first();
        return this;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compare(Object a, Object b) {
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Comparable && a.getClass() == b.getClass())
            return ((Comparable) a).compareTo(b);
        return DataRow.asString(a).compareTo(DataRow.asString(b));
    }

    public boolean isOk() {
        return state > 0;
    }

    public boolean isFail() {
        return state <= 0;
    }

    /** Whether the state is fail; when it is, the message goes to the action. */
    public boolean isFail(java.util.function.Consumer<String> action) {
        if (isFail())
            action.accept(message());
        return isFail();
    }

    /** Whether the state is ok; when it is not, the message goes to the action. */
    public boolean isOk(java.util.function.Consumer<String> action) {
        if (isFail())
            action.accept(message());
        return isOk();
    }

    public int state() {
        return state;
    }

    public DataSet setState(int state) {
        this.state = state;
        return this;
    }

    public DataSet setOk() {
        this.state = OK;
        return this;
    }

    public DataSet setError() {
        this.state = ERROR;
        return this;
    }

    public String message() {
        return message == null ? "" : message;
    }

    public DataSet setMessage(String message) {
        this.message = message;
        return this;
    }

    public boolean meta() {
        return meta;
    }

    public DataSet setMeta(boolean meta) {
        this.meta = meta;
        return this;
    }

    public boolean readonly() {
        return readonly;
    }

    public DataSet setReadonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    public boolean storage() {
        return storage;
    }

    /** Rows changed from here on stay in memory; post() no longer writes them to the table. */
    public DataSet disableStorage() {
        this.storage = false;
        return this;
    }

    public DataSet setStorage(boolean storage) {
        this.storage = storage;
        return this;
    }

    public Stream<DataRow> stream() {
        return new ArrayList<>(records).stream();
    }

    public List<DataRow> toList() {
        return new ArrayList<>(records);
    }

    @Override
    public Iterator<DataRow> iterator() {
        return new ArrayList<>(records).iterator();
    }

    @Override
    public void forEach(Consumer<? super DataRow> action) {
        for (DataRow row : new ArrayList<>(records))
            action.accept(row);
    }

    /** The current row as a new object of the given class, or empty when there is no current row. */
    public <T> java.util.Optional<T> asEntity(Class<T> clazz) {
        DataRow row = current();
        return row == null ? java.util.Optional.empty() : java.util.Optional.of(row.asEntity(clazz));
    }

    public String json() {
        return JsonCodec.dataSetToJson(this);
    }

    public DataSet setJson(String json) {
        clear();
        if (json != null && !json.isBlank())
            JsonCodec.readDataSet(this, JsonCodec.parse(json));
        return this;
    }

    @Override
    public String toString() {
        return json();
    }
}
