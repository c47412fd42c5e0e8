// Stand-in for the framework's upload field: a file <input> named after the file slot.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.mis.core.MultipartFiles.MultipartFileEnum;
import cn.cerc.ui.core.UIComponent;

public class UploadField extends AbstractField {
    private boolean multiple;
    private String accept;

    public UploadField(UIComponent owner, String name, MultipartFileEnum file) {
        super(owner, name, file.name(), 0);
    }

    public UploadField setMultiple(boolean multiple) {
        this.multiple = multiple;
        return this;
    }

    public UploadField setAccept(String accept) {
        this.accept = accept;
        return this;
    }

    @Override
    public void readValue(DataRow row, String param) {
        // files are read from the multipart request, not from parameters
    }

    @Override
    public void outputInput(HtmlWriter html, DataRow row, boolean withId) {
        html.print("<input type=\"file\" name=\"" + escape(getField()) + "\"");
        if (withId)
            html.print(" id=\"" + escape(getField()) + "\"");
        if (multiple)
            html.print(" multiple");
        if (accept != null)
            html.print(" accept=\"" + escape(accept) + "\"");
        html.print(">");
    }
}
