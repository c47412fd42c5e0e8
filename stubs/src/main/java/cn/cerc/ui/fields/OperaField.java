// Stand-in for the framework's operation field: a link (text "内容" unless set) whose url createUrl builds.
package cn.cerc.ui.fields;

import java.util.function.BiConsumer;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIUrl;

public class OperaField extends AbstractField {

    public OperaField(UIComponent owner) {
        this(owner, "操作", 3);
    }

    public OperaField(UIComponent owner, String name, int width) {
        super(owner, name, "_opera_", width);
        setReadonly(true);
        setAlign("center");
        setValue("内容");
    }

    @Override
    public String getString(DataRow row) {
        return getValue() == null ? "" : getValue();
    }

    @Override
    public OperaField setValue(String value) {
        super.setValue(value);
        return this;
    }

    @Override
    public OperaField setName(String name) {
        super.setName(name);
        return this;
    }

    @Override
    public OperaField setShortName(String shortName) {
        super.setShortName(shortName);
        return this;
    }

    @Override
    public OperaField setField(String field) {
        super.setField(field);
        return this;
    }

    @Override
    public OperaField setAlign(String align) {
        super.setAlign(align);
        return this;
    }

    @Override
    public OperaField setWidth(int width) {
        super.setWidth(width);
        return this;
    }

    @Override
    public OperaField createUrl(BiConsumer<DataRow, UIUrl> urlBuilder) {
        super.createUrl(urlBuilder);
        return this;
    }

    @Override
    public OperaField createText(BiConsumer<DataRow, HtmlWriter> textBuilder) {
        super.createText(textBuilder);
        return this;
    }
}
