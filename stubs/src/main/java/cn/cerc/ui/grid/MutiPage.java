// Stand-in for the framework's pager: which slice of the records a grid shows (page number from the "pageno" parameter).
package cn.cerc.ui.grid;

import cn.cerc.db.core.HtmlWriter;
import jakarta.servlet.http.HttpServletRequest;

public class MutiPage {
    private int pageSize = 100;
    private int current = 1;
    private int recordCount;

    public int getPageSize() {
        return pageSize;
    }

    public MutiPage setPageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    public int getCurrent() {
        return current;
    }

    public MutiPage setCurrent(int current) {
        this.current = current;
        return this;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public MutiPage setRecordCount(int recordCount) {
        this.recordCount = recordCount;
        int count = getCount();
        if (current > count)
            current = count;
        if (current < 1)
            current = 1;
        return this;
    }

    /** Takes the page number from the request's "pageno" parameter. */
    public MutiPage setRequest(HttpServletRequest request) {
        if (request != null) {
            String value = request.getParameter("pageno");
            if (value != null && value.matches("\\d+"))
                current = Integer.parseInt(value);
        }
        return this;
    }

    /** Links to the other pages ("?pageno=n"), when there is more than one. */
    public void outputLinks(HtmlWriter html) {
        if (getCount() <= 1)
            return;
        html.print("<div class=\"pages\">");
        for (int i = 1; i <= getCount(); i++) {
            if (i == current)
                html.print("<b>" + i + "</b> ");
            else
                html.print("<a href=\"?pageno=" + i + "\">" + i + "</a> ");
        }
        html.print("</div>");
    }

    public int getCount() {
        return pageSize <= 0 ? 1 : Math.max(1, (recordCount + pageSize - 1) / pageSize);
    }

    /** 1-based number of the first record of the current page. */
    public int getBegin() {
        return pageSize <= 0 ? 1 : (current - 1) * pageSize + 1;
    }

    /** 1-based number of the last record of the current page. */
    public int getEnd() {
        return pageSize <= 0 ? recordCount : Math.min(recordCount, current * pageSize);
    }
}
