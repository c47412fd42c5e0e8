// Stand-in for the framework's JSON page: writes its data (an object or the put values) as JSON to the response.
package cn.cerc.mis.core;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.ui.page.ResultMessage;

public class JsonPage implements IPage {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final IForm form;
    private Object data;
    private Map<String, Object> items;

    public JsonPage(IForm form) {
        this.form = form;
    }

    @Override
    public IForm getForm() {
        return form;
    }

    public Object getData() {
        return data;
    }

    public JsonPage setData(Object data) {
        this.data = data;
        return this;
    }

    public JsonPage put(String key, Object value) {
        if (items == null)
            items = new LinkedHashMap<>();
        items.put(key, value);
        return this;
    }

    /** The result and message; values put before (or after) are written with them. */
    public JsonPage setResultMessage(boolean result, String message) {
        this.data = null;
        put("result", result);
        return put("message", message);
    }

    public String json() throws IOException {
        Object value = data != null ? data : items;
        if (value == null)
            return "{}";
        if (value instanceof ResultMessage || value instanceof DataSet || value instanceof DataRow)
            return value instanceof ResultMessage rm ? rm.toString()
                    : value instanceof DataSet ds ? ds.json() : ((DataRow) value).json();
        if (value instanceof String text)
            return text;
        return MAPPER.writeValueAsString(value);
    }

    @Override
    public String execute() throws IOException {
        String json = json();
        var response = form.getResponse();
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().print(json);
        return null;
    }
}
