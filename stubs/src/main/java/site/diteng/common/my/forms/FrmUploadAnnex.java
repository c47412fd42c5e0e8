// Stand-in for the platform's attachment screens of a document: list, upload (multipart) and delete its files in MyOss.
package site.diteng.common.my.forms;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import org.apache.commons.fileupload2.core.DiskFileItem;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletDiskFileUpload;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import jakarta.servlet.http.HttpServletRequest;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.services.MyOss;

@Component
@Scope("prototype")
public class FrmUploadAnnex extends CustomForm {
    private String formId;
    private String formName;
    private boolean security;
    private boolean photograph = true;
    private final List<UrlRecord> menus = new java.util.ArrayList<>();
    private String message;

    public FrmUploadAnnex setFormId(String formId) {
        this.formId = formId;
        return this;
    }

    public String getFormId() {
        return formId != null ? formId : pageCode();
    }

    public FrmUploadAnnex setFormName(String formName) {
        this.formName = formName;
        return this;
    }

    public FrmUploadAnnex addMenuPath(String formCode, String name) {
        menus.add(new UrlRecord(formCode, name));
        return this;
    }

    /** When on, only the user who uploaded a file may delete it. */
    public FrmUploadAnnex enableSecurity(boolean security) {
        this.security = security;
        return this;
    }

    /** Whether the page offers taking a photo with the device's camera. */
    public FrmUploadAnnex setPhotograph(boolean photograph) {
        this.photograph = photograph;
        return this;
    }

    private String tbNo() {
        String tbNo = getRequest().getParameter("tbNo");
        return tbNo == null ? "" : tbNo;
    }

    private String listUrl(String tbNo) {
        return new UrlRecord(getFormId() + ".uploadFile", null).putParam("tbNo", tbNo).getUrl();
    }

    /** The files of the document (tbNo) with download and delete links, and the upload form. */
    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        for (UrlRecord menu : menus)
            page.addMenuPath(menu.getSite(), menu.getName());
        String tbNo = tbNo();
        page.getHeader().setPageTitle((formName != null ? formName + " " : "") + "附件 " + tbNo);
        page.getToolBar().getSheetHelp().addLine("上传、下载与删除单据 %s 的附件", UIComponent.escape(tbNo));
        String msg = getRequest().getParameter("msg");
        if (msg != null && !msg.isEmpty())
            page.setMessage(UIComponent.escape(msg));
        DataSet files = new MyOss(this).getFileLinkList(tbNo, true);
        String delete = getFormId() + ".deleteFile";
        String upload = getFormId() + ".upload";
        boolean camera = photograph;
        page.appendContent(html -> {
            html.print("<form method=\"post\" enctype=\"multipart/form-data\" action=\"" + UIComponent.escape(upload)
                    + "\">");
            html.print("<input type=\"hidden\" name=\"tbNo\" value=\"" + UIComponent.escape(tbNo) + "\">");
            html.print("<input type=\"file\" name=\"file\" multiple" + (camera ? " accept=\"image/*,*/*\"" : "") + ">");
            html.print(" <button type=\"submit\">上传</button></form>");
            html.print("<table><tr><th>序</th><th>文件名称</th><th>大小</th><th>上传人员</th><th>上传时间</th><th>操作</th></tr>");
            int it = 0;
            for (DataRow row : files) {
                html.print("<tr><td>" + (++it) + "</td><td><a href=\"" + UIComponent.escape(row.getString("url_"))
                        + "\" target=\"_blank\">" + UIComponent.escape(row.getString("name_")) + "</a></td>");
                html.print("<td>" + row.getString("size_") + "</td><td>" + UIComponent.escape(row.getString("create_user_"))
                        + "</td><td>" + UIComponent.escape(row.getString("create_time_")) + "</td>");
                String url = new UrlRecord(delete, null).putParam("tbNo", tbNo).putParam("fileId", row.getString("file_id_"))
                        .getUrl();
                html.print("<td><a href=\"" + UIComponent.escape(url)
                        + "\" onclick=\"return confirm('确定删除此附件？')\">删除</a></td></tr>");
            }
            html.print("</table>");
        });
        return page;
    }

    /** Stores the posted files (multipart, field tbNo) as files of the document, then shows the list again. */
    public IPage upload() throws IOException {
        HttpServletRequest request = getRequest();
        List<DiskFileItem> items = new JakartaServletDiskFileUpload().parseRequest(request);
        String tbNo = "";
        for (DiskFileItem item : items)
            if (item.isFormField() && "tbNo".equals(item.getFieldName()))
                tbNo = item.getString(StandardCharsets.UTF_8);
        MyOss oss = new MyOss(this);
        int count = 0;
        for (DiskFileItem item : items) {
            if (item.isFormField() || item.getName() == null || item.getName().isEmpty())
                continue;
            String name = item.getName().replaceAll(".*[/\\\\]", "");
            oss.upload(getFormId(), tbNo, "", name, item.get());
            count++;
        }
        message = count > 0 ? String.format("已上传 %s 个附件", count) : "请选择要上传的文件";
        return new RedirectPage(this, listUrl(tbNo)).put("msg", message);
    }

    /** Deletes a file (fileId) of the document (tbNo), then shows the list again. */
    public IPage deleteFile() {
        String tbNo = tbNo();
        String fileId = getRequest().getParameter("fileId");
        MyOss oss = new MyOss(this);
        Optional<DataRow> file = oss.getFile(fileId);
        if (file.isEmpty() || !tbNo.equals(file.get().getString("key1_")))
            message = "找不到要删除的附件";
        else if (security && !getUserCode().equals(file.get().getString("create_user_")))
            message = "只有上传此附件的人员才可以删除它";
        else
            message = oss.delete(fileId) ? "附件已删除" : "找不到要删除的附件";
        return new RedirectPage(this, listUrl(tbNo)).put("msg", message);
    }

    /** Stores one photo posted by the camera page (multipart, fields tbNo and file) and answers in JSON. */
    public void photographUpload() {
        String result;
        try {
            upload();
            result = String.format("{\"result\":true,\"message\":\"%s\"}", message);
        } catch (IOException e) {
            result = String.format("{\"result\":false,\"message\":\"%s\"}",
                    String.valueOf(e.getMessage()).replace("\\", "\\\\").replace("\"", "\\\""));
        }
        try {
            getResponse().setContentType("application/json;charset=UTF-8");
            getResponse().getWriter().print(result);
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
