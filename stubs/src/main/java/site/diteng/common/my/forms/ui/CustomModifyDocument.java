// Stand-in for the platform's document edit screen: head form, body grid, side sheets and footer, saved and posted by services.
package site.diteng.common.my.forms.ui;

import java.util.Arrays;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ExportFile;
import jakarta.servlet.http.HttpServletRequest;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;

public abstract class CustomModifyDocument extends Handle {
    protected final IForm form;
    protected final UICustomPage jspPage;
    private String formId;
    private String formName;
    private String serviceDownload;
    private String serviceModify;
    private String serviceUpdateStatus;
    private String serviceWorkFlowStatus;
    private DataSet dataOut = new DataSet();

    public CustomModifyDocument(IForm form, UICustomPage jspPage) {
        super(form);
        this.form = form;
        this.jspPage = jspPage;
    }

    public IForm getForm() {
        return form;
    }

    public HttpServletRequest getRequest() {
        return form.getRequest();
    }

    /** The document as the download service gave it: head and body. */
    public DataSet dataOut() {
        return dataOut;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getServiceDownload() {
        return serviceDownload;
    }

    public void setServiceDownload(String serviceDownload) {
        this.serviceDownload = serviceDownload;
    }

    /** The export key under which the download service's input is kept for export links. */
    public String getServiceDownloadExportKey() {
        LocalService svr = new LocalService(this, serviceDownload);
        svr.dataIn().head().setValue("TBNo_", dataOut.head().getString("TBNo_"));
        return svr.getExportKey();
    }

    public String getServiceModify() {
        return serviceModify;
    }

    public void setServiceModify(String serviceModify) {
        this.serviceModify = serviceModify;
    }

    public String getServiceUpdateStatus() {
        return serviceUpdateStatus;
    }

    public void setServiceUpdateStatus(String serviceUpdateStatus) {
        this.serviceUpdateStatus = serviceUpdateStatus;
    }

    public String getServiceWorkFlowStatus() {
        return serviceWorkFlowStatus;
    }

    public void setServiceWorkFlowStatus(String serviceWorkFlowStatus) {
        this.serviceWorkFlowStatus = serviceWorkFlowStatus;
    }

    public void initScript(UIFormHorizontal search) {
    }

    public void initHeadFields(UIFormHorizontal search) {
    }

    /** The body columns; returns the column that opens a record (or fdDelete). */
    public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
        return fdDelete;
    }

    public void initBottom(UIFooter footer, Integer status, DataSet dataSet) {
    }

    public void initHeadInfo(UIToolbar toolbar, DataSet dataSet) {
    }

    public void initDataTotal(UISheetLine section, DataSet dataSet) {
    }

    public void initLinkOpera(UIToolbar toolbar, DataSet dataSet, MemoryBuffer buff) {
    }

    public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {
    }

    public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
    }

    public void updateBuffer(MemoryBuffer buff, DataSet dataSet) {
    }

    /**
     * The document tbNo (request, else the buffer of formId.modify). A post with opera save writes the head
     * through the modify service; final, cancel and undo set the status 1, -1 and 0 through the status
     * service (undo of a document in approval goes through the workflow service). The result is shown after a
     * redirect.
     */
    public IPage execute() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), formId + ".modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            LocalService svr = new LocalService(this, serviceDownload);
            if (!svr.exec("TBNo_", tbNo))
                return jspPage.setMessage(svr.message());
            dataOut = svr.dataOut();
            DataRow head = dataOut.head();
            int status = head.getInt("Status_");
            updateBuffer(buff, dataOut);

            UIFormHorizontal search = jspPage.createSearch();
            search.setId("form1");
            search.setAction(formId + ".modify");
            search.setRecord(head);
            search.addHidden("opera", "");
            initHeadFields(search);

            String opera = getRequest().getParameter("opera");
            if (opera != null && !opera.isEmpty()) {
                String msg = post(search, tbNo, status, opera);
                buff.setValue("msg", msg);
                return new RedirectPage(form, formId + ".modify");
            }
            initScript(search);

            UIToolbar toolbar = jspPage.getToolBar();
            initHeadInfo(toolbar, dataOut);
            UISheetLine total = new UISheetLine(toolbar);
            total.setCaption("数据合计");
            initDataTotal(total, dataOut);
            initLinkOpera(toolbar, dataOut, buff);
            ExportFile export = new ExportFile(serviceDownload, "");
            initExportFile(new UISheetExportUrl(toolbar), head, tbNo, export);
            UISheetUrl print = new UISheetUrl(toolbar);
            print.setCaption("打印报表");
            initPrintReport(print, head, tbNo, export);

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // the delete column, not yet in the grid: the form adds it where it wants (on drafts)
            OperaField fdDelete = new OperaField(null);
            fdDelete.setField("fdDelete").setValue("删除");
            fdDelete.setShortName("");
            // the form's delete of a line: contentDeleteBody (a page) where it has one, else deleteBody (posted)
            boolean contentDelete = Arrays.stream(form.getClass().getMethods())
                    .anyMatch(method -> method.getName().equals("contentDeleteBody"));
            fdDelete.createUrl((row, url) -> {
                if (contentDelete)
                    url.setSite(formId + ".contentDeleteBody").putParam("it", row.getString("It_"));
                else
                    url.setSite(String.format("javascript:deleteAlter('%s.deleteBody',%s)", formId, row.getInt("It_")));
            });
            initBodyFields(grid, status, fdDelete);

            UIFooter footer = jspPage.getFooter();
            initBottom(footer, status, dataOut);
            String formCode = search.getId();
            if (status == 0) {
                footer.addButton("保存", String.format("javascript:submitForm('%s','save')", formCode));
                footer.addButton("生效", String.format("javascript:submitForm('%s','final')", formCode));
                footer.addButton("作废", String.format("javascript:submitForm('%s','cancel')", formCode));
            } else if (status == 1 || status == 2) {
                footer.addButton("撤销", String.format("javascript:submitForm('%s','undo')", formCode));
            }

            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    private String post(UIFormHorizontal search, String tbNo, int status, String opera) {
        LocalService svr;
        switch (opera) {
        case "save" -> {
            if (status != 0)
                return "只有草稿状态的单据才可以修改";
            search.readAll();
            svr = new LocalService(this, serviceModify);
            svr.dataIn().head().copyValues(search.current());
            for (DataRow row : dataOut)
                svr.dataIn().append().current().copyValues(row);
            return svr.exec() ? "保存成功" : svr.message();
        }
        case "final", "cancel", "undo" -> {
            int value = "final".equals(opera) ? 1 : "cancel".equals(opera) ? -1 : 0;
            String service = status == 2 && value == 0 && serviceWorkFlowStatus != null ? serviceWorkFlowStatus
                    : serviceUpdateStatus;
            svr = new LocalService(this, service);
            if (!svr.exec("TBNo_", tbNo, "Status_", value))
                return svr.message();
            return svr.dataOut().head().getBoolean("WorkFlow_") ? "单据已送出签核" : "单据状态已更新";
        }
        default -> {
            return "不支持的操作：" + opera;
        }
        }
    }
}
