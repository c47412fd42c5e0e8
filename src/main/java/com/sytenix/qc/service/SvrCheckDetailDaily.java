/*
 * Returns completed inspection registrations for one inspection plan within a date range, widened
 * with a dynamic group of columns per plan check item. search filters the headers, then loads each
 * header's detail lines. For every enabled plan item it formats the measured values, standard,
 * tolerance and average, and asks checkPass for a pass or fail verdict. Check names become column
 * codes, and the set of names written is published in the head field categoryCode so the client
 * can build its grid. Check names and standard links come from batch caches shared across all
 * headers.
 */
package com.sytenix.qc.service;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IService;

import com.sytenix.qc.entity.QCCheckCodeEntity;
import com.sytenix.qc.entity.QCCheckPlanEntity;
import com.sytenix.qc.entity.QCCheckRegisterBEntity;
import com.sytenix.qc.entity.QCCheckStandardLinkEntity;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import site.diteng.common.qc.entity.QCCategoryCodeEntity;
import site.diteng.common.qc.entity.QCCheckRegisterHEntity;

@Component
@LastModified(name = "王明", date = "2023-11-02")
public class SvrCheckDetailDaily implements IService {

    /**
     * Requires category_code_. start_date_ and end_date_ are widened to whole days, and only
     * headers with status 1 are returned.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        if (!headIn.hasValue("category_code_"))
            return new DataSet().setMessage(Lang.as("请选择方案在进行查询"))
                    .setError();

        // 查询单头
        DataSet ds = EntityQuery.findDataSet(handle, QCCheckRegisterHEntity.class, where -> {
            where.between("tb_date_", headIn.getDatetime("start_date_").toDayStart(),
                    headIn.getDatetime("end_date_").toDayEnd())
                    .eq("category_code_", headIn.getString("category_code_"))
                    .eq("status_", 1);
            // The plan's category type is mapped to the matching register type, so only
            // registrations of that type match.
            QCCategoryCodeEntity.QCCategoryCodeType type = (QCCategoryCodeEntity.QCCategoryCodeType) headIn
                    .getEnum("type_", QCCategoryCodeEntity.QCCategoryCodeType.class);
            where.eq("type_", QCCheckRegisterHEntity.QCCheckRegisterType.getTypeByCategory(type));
            // reject_ is optional; when it is absent, rejected and accepted registrations are both
            // returned.
            if (headIn.hasValue("reject_"))
                where.eq("reject_", headIn.getInt("reject_"));
        }).disableStorage();
        // 没有结果直接返回
        if (ds.eof()) return ds.setOk();

        // 需要产生的列
        Set<String> list = new HashSet<>();
        // 设置检验方案项目
        Set<QCCheckPlanEntity> many = EntityQuery.findMany(handle, QCCheckPlanEntity.class, (Consumer<SqlWhere>) where ->
                where.eq("category_code_", headIn.getString("category_code_"))
                        .eq("enable_", true));
        // The check cache is keyed by check code, and the link cache by standard number plus check
        // code, as used by the lookups below.
        BatchCache<QCCheckCodeEntity> check = EntityQuery.findBatch(handle, QCCheckCodeEntity.class);
        BatchCache<QCCheckStandardLinkEntity> linkList = EntityQuery.findBatch(handle, QCCheckStandardLinkEntity.class);

        // Each header gets its own detail query by tb_no_, so the number of queries grows with the
        // number of headers.
        while (ds.fetch()) {
            // 查询该单据的检验明细
            DataSet dataSet = EntityQuery.findDataSet(handle, QCCheckRegisterBEntity.class, where ->
                    where.eq("tb_no_", ds.getString("tb_no_")));

            // 每个检测项目判定是否合格
            many.forEach(item -> {
                // 动态计算标题
                String checkCode = item.getCheck_code_();
                // Optional.get throws NoSuchElementException when the check code is not in the
                // cache, which aborts the whole search.
                String name = check.get(checkCode).get().getName_();
                // locate moves the detail cursor to the line for this check code, so the getString
                // calls below read from that line.
                if (dataSet.locate("check_code_", checkCode)) {
                    String value = dataSet.getString("value_");          // 实测值
                    String vag = dataSet.getString("avg_value_");        // 平均值
                    String standard = dataSet.getString("standard_value_");  // 检测标准

                    // 模板的方案项目
                    QCCheckStandardLinkEntity entity = linkList.get(ds.getString("standard_no_"), checkCode).get();

                    // 是否合格
                    String checkPass = checkPass(vag, value, entity);
                    // 操作数据
                    DataRow valueRow = new DataRow()
                            .setJson(value);
                    // Collects, in the row's field order, every JSON field whose code starts with
                    // value: {"value1":5.1,"value2":5.3} gives "5.1,5.3".
                    String checkValue = valueRow.getFields().stream()
                            .filter(i -> i.code().startsWith("value"))
                            .map(i -> valueRow.getString(i.code()))
                            .collect(Collectors.joining(","));

                    // 标准值
                    if (Utils.isNumeric(standard)) {
                        // 多个数，有平均值展示
                        value = String.format("%s | %s:%s(%s~%s) %s:%s %s",
                                checkValue,
                                Lang.as("标准"), standard,
                                entity.getFloat_down_(), entity.getFloat_up_(),
                                Lang.as("平均值"), vag,
                                checkPass);
                    } else {
                        // With a non-numeric standard, the main text shows no average and no
                        // verdict, although the _checkPass column below is still set.
                        value = String.format("%s | %s:%s(%s~%s)",
                                checkValue,
                                Lang.as("标准"), standard,
                                entity.getFloat_down_(), entity.getFloat_up_());
                    }
                    // 主值
                    ds.setValue(name, value);
                    // 实测值
                    ds.setValue(name + "_value", checkValue);
                    // 检验标准
                    ds.setValue(name + "_standard", String.format("%s(%s~%s)",
                            standard, entity.getFloat_down_(), entity.getFloat_up_()));
                    // 平均值
                    ds.setValue(name + "_vag", vag);
                    // 是否通过
                    ds.setValue(name + "_checkPass", checkPass);
                } else {
                    // Headers without a detail line for this item get an empty main value, so the
                    // column exists on every row.
                    ds.setValue(name, "");
                }
                // Names are collected for every plan item, whether or not a line was found. The
                // set drops duplicates, and its iteration order, and therefore the order in
                // categoryCode, is not defined.
                list.add(name);
            });
        }
        // Comma-joined list of the dynamic column names, for example "Length,Width".
        ds.head().setValue("categoryCode", String.join(",", list));
        return ds.setOk();
    }

    /**
     * 判断检验对象是否合格
     *
     * @param avg        平均值
     * @param checkValue 实测值（JSON）
     * @param item       检验标准
     * @return 合格标准
     */
    private String checkPass(String avg, String checkValue, QCCheckStandardLinkEntity item) {
        // Any case that cannot be judged, such as a non-numeric average or limit, ends at the
        // final return and counts as failed.
        String langMsg1 = Lang.as("合格");
        String langMsg2 = Lang.as("不合格");

        String floatDown = item.getFloat_down_();
        String floatUp = item.getFloat_up_();
        // 判定方式为空时按平均值判定
        var judgeType = Optional.ofNullable(item.getJudge_type_()).orElse(QCCheckCodeEntity.JudgeTypeEnum.平均值判定);
        switch (judgeType) {
            case 平均值判定:
                // 判定是数字
                if (Utils.isNumeric(avg) && Utils.isNumeric(floatDown) && Utils.isNumeric(floatUp)) {
                    // Both limits are inclusive: an average of 5.2 with limits 5 and 6 passes,
                    // while 6.1 fails.
                    Double avgValue = Double.valueOf(avg);
                    if (avgValue >= Double.valueOf(floatDown)
                            && avgValue <= Double.valueOf(floatUp)) {
                        return langMsg1;
                    } else {
                        return langMsg2;
                    }
                }
                break;
            case 点检判定:
                // 解析 JSON 数据
                DataRow value = new DataRow().setJson(checkValue);
                // Point judgement needs a numeric, non-zero average and numeric limits before it
                // reads the individual values; every value must then lie within the limits.
                if (Utils.isNumeric(avg) && Utils.isNumeric(floatDown) && Utils.isNumeric(floatUp)
                        && Double.valueOf(avg) != 0) {

                    // 遍历 JSON 数据的每个字段
                    boolean result = value.getFields().stream()
                            .filter(row -> row.code().startsWith("value")) // 仅处理以"value"开头的字段
                            .mapToDouble(row -> value.getDouble(row.code())) // 获取字段值并转换为double
                            .allMatch(val -> val >= Double.valueOf(floatDown) && val <= Double.valueOf(floatUp)); // 检查值是否在范围内

                    // 如果所有值都在范围内，则返回“合格”，否则返回“不合格”
                    return result ? langMsg1 : langMsg2;
                }
                break;
            default:
                break;
        }

        // Reached with non-numeric input, with a zero average under point judgement, or with any
        // other judge type.
        return langMsg2;
    }

    public static void main(String[] args) {
        // Entry point that only runs ServiceSign.buildSourceCode for this class and plays no part
        // in search.
        ServiceSign.buildSourceCode(SvrCheckDetailDaily.class);
    }

}
