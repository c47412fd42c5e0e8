/*
 * Provides a grid column that shows a part with its description and specification. When a board
 * requests it, the column registers a header cell block and a body cell block on that board and
 * returns the body block. The header cell calls gridSort with the sort field. In the body, the
 * part code becomes a PartInfo link whose text is the description, and the specification follows
 * in a styled font. Title, field and width can be read and set in chained form through
 * ISupportGrid.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.LastModified;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.core.VuiCommonComponent;
import cn.cerc.ui.ssr.core.VuiControl;
import cn.cerc.ui.ssr.editor.ISsrBoard;
import cn.cerc.ui.ssr.grid.ISupportGrid;

import jakarta.persistence.Column;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2023-10-12")
@VuiCommonComponent
public class GridDescSpecField extends VuiControl implements ISupportGrid {
    // 头部模板
    private SsrBlock head = new SsrBlock();
    // 数据模板
    private SsrBlock body = new SsrBlock();

    @Column
    String title = "";
    @Column
    String field = "";
    @Column
    public int fieldWidth = 10;
    @Column
    String partCodeField = "";
    @Column
    String descField = "";
    @Column
    String specField = "";

    @Override
    public SsrBlock request(ISsrBoard grid) {
        // Block keys come from title; for example, a title of "Part" registers "head.Part" and
        // "body.Part".
        String headTitle = "head." + title;
        grid.addBlock(headTitle, head.text(
                String.format("<th style='width: ${_width}em' onclick=\"gridSort(this,'%s')\">${_title}</th>", field)));
        // Fills the ${_width} and ${_title} placeholders of the header template; a width of 10
        // renders as "width: 10em".
        head.toMap("_width", fieldWidth + "");
        head.toMap("_title", title);
        head.id(headTitle);
        head.display(1);

        String bodyTitle = "body." + title;
        // The format arguments fill the placeholders in order. The link target uses partCodeField,
        // the link text uses descField, and the font text uses specField, so the visible link
        // shows the description rather than the code.
        grid.addBlock(bodyTitle, body.text(String.format("<td role=\"${_field}\">\n" +
                "    <span>\n" +
                "        <a href=\"PartInfo?code=${dataset.%s}\" target=\"_blank\">${dataset.%s}</a>\n" +
                "        <font style=\"color: #203346;\">${dataset.%s}</font>\n" +
                "    </span>\n" +
                "</td>\n", partCodeField, descField, specField)));
        body.option("_field", field);
        body.id(bodyTitle);
        body.display(1);

        body.strict(false);
        return body;
    }

    /**
     * Returns the same body block that request registers and returns.
     */
    @Override
    public SsrBlock block() {
        return body;
    }

    @Override
    public String title() {
        return title;
    }

    @Override
    public ISupportGrid title(String title) {
        this.title = title;
        return this;
    }

    @Override
    public String field() {
        return field;
    }

    @Override
    public ISupportGrid field(String field) {
        this.field = field;
        return this;
    }

    @Override
    public int width() {
        return fieldWidth;
    }

    @Override
    public ISupportGrid width(int width) {
        this.fieldWidth = width;
        return this;
    }
}
