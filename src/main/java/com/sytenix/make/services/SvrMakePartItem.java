/*
 * Maintains part barcode records in t_make_part_item_info, identified by part code plus item code
 * within the caller's corp. search and download add display fields (desc_spec_ and step_name_)
 * from batch caches of PartinfoEntity and WorkStepEntity, and search also adds Desc_ and Spec_.
 * append and modify first verify that the part code exists in PartinfoEntity before writing. Each
 * method returns a DataSet marked OK, or one carrying a message.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import com.sytenix.make.entity.MakePartItemInfoEntity;

import java.util.Optional;

import org.springframework.stereotype.Component;

import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.entity.WorkStepEntity;

/**
 * 商品部件条码管理服务
 */
@Component
public class SvrMakePartItem implements IService {

    /**
     * Lists the corp's records, optionally filtered by search_text_. The text is matched with LIKE
     * on part_code_, item_code_ or name_code_, and the OR group is ANDed with the corp condition.
     * Results are sorted by part_code_ then item_code_.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_make_part_item_info");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        if (headIn.hasValue("search_text_")) {
            String searchText = headIn.getString("search_text_");
            where.AND().or().like("part_code_", searchText, SqlWhere.LinkOptionEnum.All)
                    .like("item_code_", searchText, SqlWhere.LinkOptionEnum.All)
                    .like("name_code_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        DataSet dataOut = query.openReadonly();

        BatchCache<WorkStepEntity> stepList = EntityQuery.findBatch(handle, WorkStepEntity.class);
        BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        while (dataOut.fetch()) {
            String partCode = dataOut.getString("part_code_");
            Optional<PartinfoEntity> optional = partList.get(partCode);
            // Rows whose part is not in the cache stay in the result but get no description, spec
            // or step name.
            if (optional.isEmpty()) {
                continue;
            }

            // 显示商品名称及规格
            PartinfoEntity entity = optional.get();
            String desc = entity.getDesc_();
            String spec = entity.getSpec_();
            dataOut.setValue("Desc_", desc);
            dataOut.setValue("Spec_", spec);
            // desc_spec_ is the description alone when spec is empty, otherwise both joined with a
            // full-width comma. For example, "Bolt" and "M8" give "Bolt，M8".
            if (Utils.isEmpty(spec)) {
                dataOut.setValue("desc_spec_", desc);
            } else {
                String desc_spec_ = String.join("，", desc, spec);
                dataOut.setValue("desc_spec_", desc_spec_);
            }
            // 显示工序名称
            String stepCode = dataOut.getString("step_code_");
            // Resolves the step name through the cached WorkStepEntity for the row's step_code_.
            String stepName = stepList.getOrDefault(WorkStepEntity::getStepName_, stepCode);
            dataOut.setValue("step_name_", stepName);
        }
        dataOut.setSort("part_code_", "item_code_");
        return dataOut.setOk();
    }

    @DataValidates({@DataValidate(value = "part_code_", name = "商品编号"),
            @DataValidate(value = "item_code_", name = "部件条码"),
            @DataValidate(value = "item_name_", name = "部件名称"),
            @DataValidate(value = "step_code_", name = "工序代码")})
    public DataSet append(IHandle handle, DataRow headIn) {
        String partCode = headIn.getString("part_code_");
        String itemCode = headIn.getString("item_code_");
        String itemName = headIn.getString("item_name_");
        String stepCode = headIn.getString("step_code_");

        DataSet dataOut = new DataSet();
        //首先检查部件码是否存在
        EntityOne<MakePartItemInfoEntity> entity = EntityOne.open(handle, MakePartItemInfoEntity.class, partCode, itemCode);
        if (entity.isPresent()) {
            return dataOut.setMessage(Lang.as("商品部件码已存在"));
        }

        //检查商品编码是否有效
        Optional<PartinfoEntity> option = EntityQuery.findOne(handle, PartinfoEntity.class, partCode);
        if (option.isEmpty()) {
            return dataOut.setMessage(Lang.as("商品编号不存在，请输入有效信息"));
        } else {
            // The entity is known to be empty here, so orElseInsert creates the record with the
            // four input fields.
            entity.orElseInsert(item -> {
                item.setPart_code_(partCode);
                item.setItem_code_(itemCode);
                item.setItem_name_(itemName);
                item.setStep_code_(stepCode);
            });
        }
        return dataOut.setOk();
    }

    @DataValidates({@DataValidate(value = "part_code_", name = "商品编号"),
            @DataValidate(value = "item_code_", name = "部件条码")})
    public DataSet download(IHandle handle, DataRow headIn) {
        String partCode = headIn.getString("part_code_");
        String itemCode = headIn.getString("item_code_");

        DataSet dataOut = new DataSet();
        //首先检查部件码是否存在
        EntityOne<MakePartItemInfoEntity> entity = EntityOne.open(handle, MakePartItemInfoEntity.class, partCode, itemCode);
        if (entity.isEmpty()) {
            return dataOut.setMessage(Lang.as("商品部件码不存在"));
        } else {
            dataOut = entity.dataSet();

            BatchCache<WorkStepEntity> stepList = EntityQuery.findBatch(handle, WorkStepEntity.class);
            BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
            Optional<PartinfoEntity> optional = partList.get(partCode);
            if (optional.isEmpty()) {
                return dataOut.setMessage(Lang.as("商品基本资料不存在"));
            }

            // The entity's dataset is switched to writable so the display fields can be added to
            // it.
            dataOut.setReadonly(false);
            // 显示商品名称及规格
            PartinfoEntity part = optional.get();
            String desc = part.getDesc_();
            String spec = part.getSpec_();
            if (Utils.isEmpty(spec)) {
                dataOut.setValue("desc_spec_", desc);
            } else {
                String desc_spec_ = String.join("，", desc, spec);
                dataOut.setValue("desc_spec_", desc_spec_);
            }
            // 显示工序名称
            String stepCode = dataOut.getString("step_code_");
            String stepName = stepList.getOrDefault(WorkStepEntity::getStepName_, stepCode);
            dataOut.setValue("step_name_", stepName);
            return dataOut.setOk();
        }
    }

    @DataValidates({@DataValidate(value = "part_code_", name = "商品编号"),
            @DataValidate(value = "item_code_", name = "部件条码"),
            @DataValidate(value = "item_name_", name = "部件名称"),
            @DataValidate(value = "step_code_", name = "工序代码")})
    public DataSet modify(IHandle handle, DataRow headIn) {
        String partCode = headIn.getString("part_code_");
        String itemCode = headIn.getString("item_code_");
        String itemName = headIn.getString("item_name_");
        String stepCode = headIn.getString("step_code_");

        DataSet dataOut = new DataSet();
        //检查商品编码是否有效
        Optional<PartinfoEntity> option = EntityQuery.findOne(handle, PartinfoEntity.class, partCode);
        if (option.isEmpty()) {
            return dataOut.setMessage(Lang.as("商品编号不存在，请输入有效信息"));
        }
        EntityOne<MakePartItemInfoEntity> entity = EntityOne.open(handle, MakePartItemInfoEntity.class, partCode, itemCode);
        if (entity.isEmpty()) {
            return dataOut.setMessage(Lang.as("商品部件码不存在"));
        } else {
            entity.update(item -> {
                item.setPart_code_(partCode);
                item.setItem_name_(itemName);
                item.setStep_code_(stepCode);
            });
        }
        return dataOut.setOk();
    }

}
