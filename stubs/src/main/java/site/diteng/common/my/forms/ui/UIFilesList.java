// Stand-in for the platform's file list: the files of a data set (name_, url_) with download links and an upload form.
package site.diteng.common.my.forms.ui;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.mis.core.MultipartFiles.MultipartFileEnum;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

/**
 * Lists each row of its data set as a link. When url_ is empty and a download site is set, it
 * builds the link from that site, the site's params and fileName. It adds an upload form only when
 * given an upload address, and an all-files link only when given a list address.
 */
public class UIFilesList extends UIComponent {
    private final String uploadUrl;
    private final String listUrl;
    private final Map<String, String> hiddens = new LinkedHashMap<>();
    private final UrlRecord downloadUrl = new UrlRecord();
    private DataSet dataSet = new DataSet();
    private String formId;
    private MultipartFileEnum partFile = MultipartFileEnum.file1;

    public UIFilesList(UIComponent owner) {
        this(owner, null, null);
    }

    /** uploadUrl receives a posted file; listUrl shows all the files. */
    public UIFilesList(UIComponent owner, String uploadUrl, String listUrl) {
        super(owner);
        this.uploadUrl = uploadUrl;
        this.listUrl = listUrl;
    }

    public UIFilesList setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    public UIFilesList setFormId(String formId) {
        this.formId = formId;
        return this;
    }

    public String getFormId() {
        return formId;
    }

    /** The name of the file input of the upload form. */
    public UIFilesList setPartFile(MultipartFileEnum partFile) {
        this.partFile = partFile;
        return this;
    }

    public UIFilesList addHidden(String name, String value) {
        hiddens.put(name, value);
        return this;
    }

    /** Where a file is downloaded when its row has no url_: this address with the file's name. */
    public UrlRecord getDonwloadUrl() {
        return downloadUrl;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<div class=\"files-list\" id=\"" + escape(getId()) + "\"><div style=\"font-weight:bold\">附件</div><ul>");
        for (DataRow row : dataSet) {
            String url = row.getString("url_");
            if (url.isEmpty() && downloadUrl.getSite() != null) {
                UrlRecord item = new UrlRecord(downloadUrl.getSite(), null);
                downloadUrl.getParams().forEach(item::putParam);
                url = item.putParam("fileName", row.getString("name_")).getUrl();
            }
            html.print("<li><a href=\"" + escape(url) + "\" target=\"_blank\">" + escape(row.getString("name_"))
                    + "</a></li>");
        }
        html.print("</ul>");
        if (uploadUrl != null) {
            html.print("<form method=\"post\" enctype=\"multipart/form-data\" action=\"" + escape(uploadUrl) + "\">");
            for (Map.Entry<String, String> item : hiddens.entrySet())
                html.print("<input type=\"hidden\" name=\"" + escape(item.getKey()) + "\" value=\""
                        + escape(item.getValue()) + "\">");
            html.print("<input type=\"file\" name=\"" + partFile.name() + "\"> <button type=\"submit\">上传</button>");
            html.print("</form>");
        }
        if (listUrl != null)
            html.print("<a href=\"" + escape(listUrl) + "\">全部附件</a>");
        html.print("</div>");
    }
}
