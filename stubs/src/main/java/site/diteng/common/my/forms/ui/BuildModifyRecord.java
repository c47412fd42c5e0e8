// Stand-in for the platform's body-line edit screen of a document: one line in a form, saved with its document.
package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIToolbar;

public abstract class BuildModifyRecord extends Handle {

    public void initScript(UIComponent document, UIFormVertical search) {
    }

    public abstract void initFields(UIFormVertical form, DataRow record) throws Exception;

    /** The whole document (head and body) before it is saved. */
    public void beforePost(DataSet dataIn) {
    }

    public void initRight(UIToolbar toolbar) {
    }

    /**
     * Line it (request, else kept) of document tbNo (request, else the buffer of formId.modify), read with
     * serviceDownload, shown in a form; a post with opera modify saves the whole document with serviceModify
     * and goes back to formId.modify.
     */
    public IPage build(UICustomPage page, IForm form, String formId, String serviceDownload, String serviceModify) {
        setSession(form.getSession());
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), formId + ".modify")) {
            String tbNo = page.getValue(buff, "tbNo");
            String it = page.getValue(buff, "it");
            LocalService svr = new LocalService(form, serviceDownload);
            if (!svr.exec("TBNo_", tbNo))
                return page.setMessage(svr.message());
            DataSet dataOut = svr.dataOut();
            if (!dataOut.locate("It_", it))
                return page.setMessage(String.format("单据 %s 没有单序 %s", tbNo, it));
            DataRow record = dataOut.current();

            UIFormVertical edit = page.createForm();
            edit.setAction(formId + ".modifyBody");
            edit.setRecord(record);
            edit.addHidden("opera", "");
            try {
                initFields(edit, record);
            } catch (Exception e) {
                return page.setMessage(e.getMessage());
            }
            initScript(page.getContent(), edit);
            initRight(page.getToolBar());
            edit.readAll();

            if ("modify".equals(form.getRequest().getParameter("opera"))) {
                beforePost(dataOut);
                LocalService modify = new LocalService(form, serviceModify);
                modify.dataIn().head().copyValues(dataOut.head());
                for (DataRow row : dataOut)
                    modify.dataIn().append().current().copyValues(row);
                buff.setValue("msg", modify.exec() ? "保存成功" : modify.message());
                return new RedirectPage(form, formId + ".modify");
            }
            // a message left for this page (in the buffer of formId.modify) is shown once
            String msg = buff.getString("msg");
            if (!msg.isEmpty()) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            int status = dataOut.head().getInt("Status_");
            if (status == 0)
                page.getFooter().addButton("保存", String.format("javascript:submitForm('%s','modify')", edit.getId()));
        }
        return page;
    }
}
