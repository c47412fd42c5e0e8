// Stand-in for the framework's configurable form: <form method="post"> of style fields over a DataRow, kept in a buffer.
package cn.cerc.ui.ssr.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.IDataRowSource;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.ISupplierBlock;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.core.VuiField;
import cn.cerc.ui.ssr.editor.ISsrBoard;
import cn.cerc.ui.ssr.page.VuiEnvironment;
import cn.cerc.ui.ssr.source.VuiListSupplier;
import cn.cerc.ui.ssr.source.VuiMapSupplier;
import jakarta.servlet.http.HttpServletRequest;

public class VuiForm extends UIComponent implements ISsrBoard, IDataRowSource {
    private DataRow dataRow = new DataRow();
    private final Map<String, SsrBlock> blocks = new LinkedHashMap<>();
    private final List<ISupplierBlock> suppliers = new ArrayList<>();
    private String action;
    private boolean strict = true;
    private MemoryBuffer buffer;
    private String templateId;

    public VuiForm(UIComponent owner) {
        super(owner);
        setRootLabel("form");
    }

    @Override
    public DataRow current() {
        return dataRow;
    }

    public DataRow dataRow() {
        return dataRow;
    }

    public VuiForm dataRow(DataRow dataRow) {
        this.dataRow = dataRow;
        return this;
    }

    public String action() {
        return action;
    }

    public VuiForm action(String action) {
        this.action = action;
        return this;
    }

    public VuiForm strict(boolean strict) {
        this.strict = strict;
        return this;
    }

    public boolean strict() {
        return strict;
    }

    /** Values not posted are taken from this buffer; posted ones are saved in it. */
    public VuiForm buffer(MemoryBuffer buffer) {
        this.buffer = buffer;
        return this;
    }

    public MemoryBuffer buffer() {
        return buffer;
    }

    public VuiForm templateId(String templateId) {
        this.templateId = templateId;
        return this;
    }

    public String templateId() {
        return templateId;
    }

    /**
     * The saved layout of the template; the default layout is used here. The page's plugins (those matching
     * "Form.method" of the request) run, and the lists they attach show in the form as legends.
     */
    public VuiForm loadConfig(IHandle handle) {
        if (!(handle instanceof IForm form) || form.getRequest() == null)
            return this;
        String path = form.getRequest().getRequestURI();
        String page = path.substring(path.lastIndexOf('/') + 1);
        VuiEnvironment environment = new VuiEnvironment(page.contains(".") ? page : page + ".execute").install(form);
        for (String key : environment.getSuppliers().keySet()) {
            String[] parts = key.split(":", 2);
            Map<String, String> data = environment.getData(VuiListSupplier.class.getSimpleName().equals(parts[0])
                    ? VuiListSupplier.class : VuiMapSupplier.class, parts[1]);
            StringBuilder legend = new StringBuilder("<div class=\"vui-legend\"><label>" + escape(parts[1]) + "</label>");
            data.forEach((code, name) -> legend.append(" <span>").append(escape(code)).append("：").append(escape(name))
                    .append("</span>"));
            addBlock("legend:" + parts[1], new SsrBlock().renderer(() -> legend + "</div>"));
        }
        return this;
    }

    public SsrFormStyleDefault defaultStyle() {
        return new SsrFormStyleDefault();
    }

    @Override
    public ISsrBoard addBlock(String id, SsrBlock block) {
        blocks.put(id, block);
        return this;
    }

    /** Adds a field; the returned block can be hidden (display(0)) or given options. */
    public SsrBlock addBlock(ISupplierBlock supplier) {
        suppliers.add(supplier);
        return supplier.request(this);
    }

    public Map<String, SsrBlock> blocks() {
        return blocks;
    }

    /**
     * Reads the posted values of the fields into dataRow() and returns whether a submit key was posted. When
     * was, the values are saved in the buffer; when not, values the buffer holds are put back.
     */
    public boolean readAll(HttpServletRequest request, String... submitKeys) {
        boolean submit = false;
        for (String key : submitKeys)
            if (request.getParameter(key) != null)
                submit = true;
        for (ISupplierBlock supplier : suppliers) {
            if (!(supplier instanceof VuiField<?> field))
                continue;
            if (submit) {
                field.readValues(dataRow, request::getParameter);
                if (buffer != null)
                    for (String code : field.fields())
                        if (dataRow.exists(code))
                            buffer.setValue(code, dataRow.getValue(code));
            } else {
                field.readValues(dataRow, code -> {
                    String value = request.getParameter(code);
                    if (value == null && buffer != null && !"".equals(buffer.getString(code)))
                        value = buffer.getString(code);
                    return value;
                });
            }
        }
        return submit;
    }

    @Override
    public void outputPropertys(HtmlWriter html) {
        getId();
        html.print(" method=\"post\"");
        if (action != null)
            html.print(" action=\"" + escape(action) + "\"");
        super.outputPropertys(html);
    }

    @Override
    protected void outputChildren(HtmlWriter html) {
        for (SsrBlock block : blocks.values())
            html.print(block.html());
        super.outputChildren(html);
    }
}
