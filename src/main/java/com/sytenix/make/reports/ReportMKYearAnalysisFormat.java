/*
 * Prints a titled box with an empty chartAD div, then a script. The script passes the twelve
 * monthly amounts ADMonthAmount1 to ADMonthAmount12 from the head, as a JSON array plus their
 * total, to chartCategoryYearAD. The chart is initialised in a jQuery ready handler, so the div
 * printed earlier exists when it runs.
 */
package com.sytenix.make.reports;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.report.AbstractStencil;

@Component
@Scope("prototype")
public class ReportMKYearAnalysisFormat extends AbstractStencil {
    private static final Logger log = LoggerFactory.getLogger(ReportMKYearAnalysisFormat.class);

    @Override
    public void output(HtmlWriter html) {

        html.println("<div class='list-title-box'>");
        html.println("    <div class='list-title'><span class='line'></span>");
        html.println(dataSet().head().getString("Title"));
        html.println("    </div>");
        html.println("    <ul class='list-title_item'>");
        html.println("        <li>");
        html.println("        <div id='chartAD' style='width: 100%;height: 200px'></div>");
        html.println("        </li>");
        html.println("    </ul>");
        html.println("</div>");

        DataSet dataOut = this.dataSet();
        List<Double> items = new ArrayList<Double>();
        // Month i is read from field ADMonthAmount plus i, so ADMonthAmount3 lands at list index
        // 2.
        for (int i = 1; i <= 12; i++) {
            items.add(dataOut.head().getDouble(String.format("ADMonthAmount%s", i)));
        }
        // 合格品入库金额总数
        double amount = items.stream().reduce((x, y) -> x + y).get();

        try {
            // 将 items实例对象转成Json格式
            ObjectMapper objectMapper = new ObjectMapper();
            // Jackson writes the doubles as a JSON array such as [100.0,0.0,...], which becomes
            // the dataADAmount variable.
            String jsonData = objectMapper.writeValueAsString(items);
            html.println("<script>");
            html.println("var dataADAmount = %s;", jsonData);
            html.println("$(function(){");
            html.println("var cp = new chartCategoryYearAD('chartAD', dataADAmount, %s);", amount);
            html.println("cp.init();");
            html.println("});");
            html.println("</script>");
        } catch (JsonProcessingException e) {
            // If serialization fails, the error is logged and no script is printed, so the div
            // stays empty while the title box still renders.
            log.error(e.getMessage(), e);
        }

    }

}
