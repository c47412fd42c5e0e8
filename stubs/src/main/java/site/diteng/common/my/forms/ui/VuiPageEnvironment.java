// Stand-in for the platform's configurable page of a form: runs the page's plugins and builds the page that its design (vui/<Form>.json) describes.
package site.diteng.common.my.forms.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.page.VuiEnvironment;
import cn.cerc.ui.ssr.source.VuiListSupplier;
import cn.cerc.ui.ssr.source.VuiMapSupplier;
import cn.cerc.ui.vcl.UIForm;
import jakarta.servlet.http.HttpServletRequest;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UISheetLine;

/**
 * The page code is "Form.method" of the screen that is called (the method of the request's path), else the kind
 * of the environment. A design, the entry of that method in the resource vui/Form.json, may hold:
 * title; menus [[caption, url]]; a record: keys {field: request parameter}, load (sign id, called with the keys;
 * the row whose keys match is shown), fields [[field, title, kind]] (kind ro, bool; a title that a plugin attached
 * data under gives a select of that data), save (sign id, called with the posted row on opera), next (url after
 * a save); a grid: service (sign id), params {field: value}, search [[field, title]], columns [[field, title, url,
 * kind]] (kind bool, check: a check box named field whose value is the url's field), action (the form the grid
 * posts); buttons [[caption, url]]. Texts "${name}" take the value of the row, else the record, else the request.
 */
public abstract class VuiPageEnvironment extends VuiEnvironment {
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)}");
    private final IForm form;
    private DataRow record = new DataRow();

    protected VuiPageEnvironment(IForm form, String method) {
        super(form.getId() + "." + calledMethod(form, method));
        this.form = form;
        install(form);
    }

    /** The method of the request's path (/forms/Form.method), else the given one. */
    private static String calledMethod(IForm form, String method) {
        HttpServletRequest request = form.getRequest();
        String uri = request == null ? null : request.getRequestURI();
        if (uri == null)
            return method;
        String last = uri.substring(uri.lastIndexOf('/') + 1);
        if (!last.startsWith(form.getId()))
            return method;
        int dot = last.indexOf('.');
        return dot < 0 ? "execute" : last.substring(dot + 1);
    }

    public IForm getForm() {
        return form;
    }

    /** The page of the form: its design, else the option lists the plugins attached, one sheet each. */
    public IPage getPage() {
        UICustomPage page = new UICustomPage(form);
        JsonNode design = design();
        if (design == null) {
            for (String key : getSuppliers().keySet()) {
                String[] parts = key.split(":", 2);
                Map<String, String> data = getData(supplierClass(parts[0]), parts[1]);
                UISheetLine sheet = new UISheetLine(page.getToolBar());
                sheet.setCaption(parts[1]);
                data.forEach((code, name) -> sheet.addLine(UIComponent.escape(code) + "：" + UIComponent.escape(name)));
            }
            return page;
        }
        if (design.has("title"))
            page.getHeader().setPageTitle(design.get("title").asText());
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), getPageCode())) {
            String msg = buff.getString("msg");
            if (!msg.isEmpty()) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        if (design.has("fields")) {
            IPage next = outputRecord(page, design);
            if (next != null)
                return next;
        }
        if (design.has("service"))
            outputGrid(page, design);
        for (JsonNode item : design.path("menus"))
            page.getHeader().addLeftMenu(expand(item.get(1).asText(), null), item.get(0).asText());
        for (JsonNode item : design.path("buttons"))
            page.getFooter().addButton(item.get(0).asText(), expand(item.get(1).asText(), null));
        return page;
    }

    private static Class<?> supplierClass(String name) {
        return VuiListSupplier.class.getSimpleName().equals(name) ? VuiListSupplier.class : VuiMapSupplier.class;
    }

    /** The entry of the called method in vui/Form.json, or null. */
    private JsonNode design() {
        String code = getPageCode();
        int dot = code.indexOf('.');
        try (InputStream in = VuiPageEnvironment.class.getClassLoader()
                .getResourceAsStream("vui/" + code.substring(0, dot) + ".json")) {
            return in == null ? null : new ObjectMapper().readTree(in).get(code.substring(dot + 1));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The option list that a plugin attached under the title (map before list), or null. */
    private Map<String, String> options(String title) {
        Map<String, String> data = getData(VuiMapSupplier.class, title);
        return data != null ? data : getData(VuiListSupplier.class, title);
    }

    /** The edit form of one record: loaded by its keys, saved on opera; a redirect after a save with next. */
    private IPage outputRecord(UICustomPage page, JsonNode design) {
        HttpServletRequest request = form.getRequest();
        DataRow keys = new DataRow();
        design.path("keys").fields().forEachRemaining(item -> {
            String value = request.getParameter(item.getValue().asText());
            if (value == null)
                value = request.getParameter(item.getKey());
            keys.setValue(item.getKey(), value == null ? "" : value);
        });
        record.copyValues(keys);
        if (design.has("load")) {
            ServiceSign svr = new ServiceSign(design.get("load").asText()).callLocal(form, keys);
            if (svr.isFail()) {
                page.setMessage(svr.message());
                return null;
            }
            DataRow found = null;
            for (DataRow row : svr.dataOut().records()) {
                boolean same = true;
                for (String key : keys.fields().names())
                    same = same && row.getString(key).equals(keys.getString(key));
                if (same) {
                    found = row;
                    break;
                }
            }
            if (found == null) {
                page.setMessage("记录不存在：" + String.join(" ", keysText(keys)));
                return null;
            }
            record.copyValues(found);
        }
        UIFormVertical edit = page.createForm();
        edit.setRecord(record);
        edit.setAction(getPageCode());
        for (JsonNode item : design.get("fields")) {
            String field = item.get(0).asText();
            String title = item.get(1).asText();
            String kind = item.path(2).asText();
            Map<String, String> options = options(title);
            AbstractField input;
            if ("bool".equals(kind))
                input = new BooleanField(edit, title, field);
            else if (options != null && !"ro".equals(kind))
                input = new OptionField(edit, title, field).copyValues(options);
            else {
                input = new StringField(edit, title, field);
                if (options != null)
                    input.createText((row, html) -> html.print("<input type=\"hidden\" name=\"%s\" value=\"%s\">%s",
                            UIComponent.escape(field), UIComponent.escape(row.getString(field)),
                            UIComponent.escape(options.getOrDefault(row.getString(field), row.getString(field)))));
            }
            if ("ro".equals(kind))
                input.setReadonly(true);
        }
        if (!design.has("save"))
            return null;
        page.getFooter().addButton("保存", String.format("javascript:submitForm('%s','save')", edit.getId()));
        String opera = edit.readAll();
        if (opera == null || opera.isEmpty())
            return null;
        ServiceSign svr = new ServiceSign(design.get("save").asText()).callLocal(form, edit.current());
        if (svr.isFail()) {
            page.setMessage(svr.message());
            return null;
        }
        if (design.has("next"))
            return new RedirectPage(form, expand(design.get("next").asText(), null));
        page.setMessage("保存成功");
        return null;
    }

    private static List<String> keysText(DataRow keys) {
        List<String> list = new ArrayList<>();
        for (String key : keys.fields().names())
            list.add(keys.getString(key));
        return list;
    }

    /** The search form (when the design has one) and the grid of what the service returns. */
    private void outputGrid(UICustomPage page, JsonNode design) {
        HttpServletRequest request = form.getRequest();
        DataRow headIn = new DataRow();
        design.path("params").fields()
                .forEachRemaining(item -> headIn.setValue(item.getKey(), expand(item.getValue().asText(), null, false)));
        if (design.has("search")) {
            UIFormVertical search = page.createForm();
            search.setCssClass("search");
            search.setAction(getPageCode());
            search.setRecord(headIn);
            for (JsonNode item : design.get("search"))
                new StringField(search, item.get(1).asText(), item.get(0).asText());
            page.getFooter().addButton("查询", String.format("javascript:submitForm('%s','search')", search.getId()));
            search.readAll();
        }
        ServiceSign svr = new ServiceSign(design.get("service").asText()).callLocal(form, headIn);
        if (svr.isFail()) {
            page.setMessage(svr.message());
            return;
        }
        UIComponent owner = page.getContent();
        if (design.has("action")) {
            UIForm post = new UIForm(owner);
            post.setAction(design.get("action").asText());
            owner = post;
            page.getFooter().addButton("确定", String.format("javascript:submitForm('%s','append')", post.getId()));
        }
        DataSet dataOut = svr.dataOut();
        DataGrid grid = page.createGrid(owner, dataOut);
        new ItField(grid);
        for (JsonNode item : design.get("columns")) {
            String field = item.get(0).asText();
            String url = item.path(2).asText();
            String kind = item.path(3).asText();
            Map<String, String> options = options(item.get(1).asText());
            new StringField(grid, item.get(1).asText(), field).createText((row, html) -> {
                if ("check".equals(kind)) {
                    html.print("<input type=\"checkbox\" name=\"%s\" value=\"%s\">", UIComponent.escape(field),
                            UIComponent.escape(row.getString(url)));
                    return;
                }
                String text = row.getString(field);
                if ("bool".equals(kind))
                    text = row.getBoolean(field) ? "是" : "否";
                else if (options != null)
                    text = options.getOrDefault(text, text);
                if (url.isEmpty())
                    html.print(UIComponent.escape(text));
                else
                    html.print("<a href=\"%s\">%s</a>", UIComponent.escape(expand(url, row)), UIComponent.escape(text));
            });
        }
    }

    private String expand(String text, DataRow row) {
        return expand(text, row, true);
    }

    /** The text with each ${name} replaced by the value of the row, else the record, else the request. */
    private String expand(String text, DataRow row, boolean encode) {
        Matcher m = VARIABLE.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String name = m.group(1);
            String value;
            if (row != null && row.exists(name))
                value = row.getString(name);
            else if (record.exists(name))
                value = record.getString(name);
            else
                value = form.getRequest() == null ? null : form.getRequest().getParameter(name);
            value = value == null ? "" : value;
            m.appendReplacement(sb, Matcher.quoteReplacement(encode ? URLEncoder.encode(value, StandardCharsets.UTF_8)
                    : value));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
