// Stand-in for the platform's string list: collects strings and joins them with a delimiter.
package site.diteng.common.admin.utils;

import java.util.ArrayList;

public class TStringList extends ArrayList<String> {
    private static final long serialVersionUID = 1L;
    private String delimiter = ",";

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public String getDelimitedText() {
        return String.join(delimiter, this);
    }
}
