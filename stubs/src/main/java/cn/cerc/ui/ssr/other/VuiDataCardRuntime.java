// Stand-in for the framework's data card runtime: shows the output of a card service (page code "CardX.execute") as a card.
package cn.cerc.ui.ssr.other;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldMeta;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.core.UIComponent;

public class VuiDataCardRuntime {
    private final IForm form;
    private final Canvas canvas;
    private String templateId;
    private String pageCode;

    public VuiDataCardRuntime(IForm form, UIComponent page) {
        this.form = form;
        this.canvas = new Canvas(this);
    }

    public VuiDataCardRuntime templateId(String templateId) {
        this.templateId = templateId;
        return this;
    }

    public String templateId() {
        return templateId;
    }

    /** "CardX.execute": the card whose service bean is SvrCardX. */
    public VuiDataCardRuntime setPageCode(String pageCode) {
        this.pageCode = pageCode;
        return this;
    }

    public String getPageCode() {
        return pageCode;
    }

    /** Where the card is written: give it an owner in the page. */
    public UIComponent getCanvas() {
        return canvas;
    }

    private static Object staticField(Class<?> clazz, String name) {
        try {
            Field field = clazz.getField(name);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    void outputCard(HtmlWriter html) {
        String code = pageCode == null ? "" : pageCode.split("\\.")[0];
        html.print("<div class=\"data-card\" id=\"" + UIComponent.escape(code) + "\">");
        Object bean = Application.getBean(form, "Svr" + code);
        if (bean == null) {
            html.print("<div class=\"card-title\">" + UIComponent.escape(code) + "</div>");
            html.print("<div class=\"card-message\">" + UIComponent.escape("not find card service: Svr" + code)
                    + "</div></div>");
            return;
        }
        Object title = staticField(bean.getClass(), "title");
        html.print("<div class=\"card-title\">" + UIComponent.escape(title != null ? title : code) + "</div>");
        DataSet dataOut;
        try {
            Method method = bean.getClass().getMethod("execute", IHandle.class, DataSet.class);
            dataOut = (DataSet) method.invoke(bean, form, new DataSet());
        } catch (ReflectiveOperationException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            dataOut = new DataSet().setMessage(cause.getMessage());
        }
        if (dataOut.isFail()) {
            html.print("<div class=\"card-message\">" + UIComponent.escape(dataOut.message()) + "</div></div>");
            return;
        }
        html.print("<table class=\"dbgrid\"><tr>");
        for (FieldMeta meta : dataOut.fields())
            html.print("<th>" + UIComponent.escape(meta.name() != null ? meta.name() : meta.code()) + "</th>");
        html.print("</tr>");
        for (DataRow row : dataOut) {
            html.print("<tr>");
            for (FieldMeta meta : dataOut.fields())
                html.print("<td>" + UIComponent.escape(row.getString(meta.code())) + "</td>");
            html.print("</tr>");
        }
        html.print("</table></div>");
    }

    private static class Canvas extends UIComponent {
        private final VuiDataCardRuntime runtime;

        Canvas(VuiDataCardRuntime runtime) {
            this.runtime = runtime;
        }

        @Override
        public void output(HtmlWriter html) {
            if (isVisible())
                runtime.outputCard(html);
        }
    }
}
