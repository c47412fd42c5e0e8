/*
 * Renders a production summary block from rows carrying Class, Number, Sum and Amount. Three
 * running strings collect, per row, the class name followed by a blue-highlighted value and its
 * unit. After the loop the trailing separator is trimmed, and the strings are printed under the
 * head's Title.
 */
package com.sytenix.make.reports;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.report.AbstractStencil;

@Component
@Scope("prototype")
public class ReportMKDayAnalysisFormat extends AbstractStencil {

    @Override
    public void output(HtmlWriter html) {
        DataSet dataSet = this.dataSet();

        String numberStr = "";
        String sumStr = "";
        String amountStr = "";
        // Each row appends a fragment such as class A, then a span containing 3, then the unit and
        // a full-width comma; the loop starts from the cursor's current position.
        while (dataSet.fetch()) {
            numberStr += dataSet.getString("Class") + String.format("<span style=\"color:blue\"> %s </span>",
                    dataSet.getString("Number")) + Lang.as("笔，");
            // Sum keeps up to four decimals and Amount up to two; the # patterns drop trailing
            // zeros, so 12.50 shows as 12.5.
            sumStr += dataSet.getString("Class") + String.format("<span style=\"color:blue\"> %s </span>",
                    Utils.formatFloat("#.####", dataSet.getDouble("Sum"))) + "PCS，";
            amountStr += dataSet.getString("Class") + String.format("<span style=\"color:blue\"> %s </span>",
                    Utils.formatFloat("#.##", dataSet.getDouble("Amount"))) + Lang.as("元，");
        }
        // Removing the last character strips the final full-width comma. With no rows, each line
        // instead shows a single highlighted 0 with its unit.
        numberStr = !Utils.isEmpty(numberStr) ? numberStr.substring(0, numberStr.length() - 1)
                : String.format("<span style=\"color:blue\"> %s </span>", 0) + Lang.as("笔");
        sumStr = !Utils.isEmpty(sumStr) ? sumStr.substring(0, sumStr.length() - 1)
                : String.format("<span style=\"color:blue\"> %s </span>", 0) + "PCS";
        amountStr = !Utils.isEmpty(amountStr) ? amountStr.substring(0, amountStr.length() - 1)
                : String.format("<span style=\"color:blue\"> %s </span>", 0) + Lang.as("元");

        html.println("<div class='list-title-box'>");
        html.println("  <div class='list-title'><span class='line'></span>");
        // The title comes from the data set head, not from a row.
        html.println(dataSet().head().getString("Title"));
        html.println("</div>");
        html.println("  <ul class='list-title_item'>");
        html.println("      <li>");
        html.println("      <span>昨日生产笔数：%s；</span><br/>", numberStr);
        html.println("      <span>昨日生产数量：%s；</span><br/>", sumStr);
        html.println("      <span>昨日生产金额：%s。</span><br/>", amountStr);
        html.println("      </li>");
        html.println("  </ul>");
        html.println("</div>");
    }
}
