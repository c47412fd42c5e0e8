/*
 * Queue consumer that keeps QC inspection register heads in step with incoming source rows, and
 * does nothing while QC is disabled for the handle's corporation. With message status 0, each row
 * is matched to a head by source number, part code and lot number; a missing head is created
 * through SvrTranQC.appendHead, and an existing one gets the new check and lot quantities through
 * modifyHead. With any other status, that status is written onto each matching head through
 * updateStatus. A DataException sends the user a message naming the part and linking to the
 * inspection standard page; other exceptions are only logged. Every path returns true, errors
 * included.
 */
package com.sytenix.qc.queue;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.log.KnowallException;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.queue.AbstractObjectQueue;
import cn.cerc.ui.vcl.UIUrl;

import com.sytenix.qc.QcCommon;
import com.sytenix.qc.service.SvrTranQC;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.my.utils.sender.MVSubscribeSender;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.qc.entity.QCCheckRegisterHEntity;

@Component
@LastModified(name = "王明", date = "2023-12-29")
@Description(value = "用于检验登记表相关操作")
public class QueueGenerateQC extends AbstractObjectQueue<GenerateQCData> {
    private Logger log = LoggerFactory.getLogger(QueueGenerateQC.class);

    @Override
    public Class<GenerateQCData> getClazz() {
        return GenerateQCData.class;
    }

    @Override
    public boolean execute(IHandle handle, GenerateQCData entity, MessageProps props) {
        // Read before the enabled check because the DataException handler also uses the first row.
        List<DataRow> dataIn = entity.getDataIn();

        // A disabled corporation gets the message consumed with no change.
        if (!QcCommon.isEnabled(handle)) {
            return true;
        }

        try {
            if (entity.getStatus() == 0) {
                for (DataRow row : dataIn) {
                    DataSet dataSet = new DataSet();
                    String partCode = row.getString("part_code_");
                    String objCode = row.getString("obj_code_");
                    String tb = row.getString("tb_");
                    String lotNo = row.getString("lot_no_");
                    DataRow dataRow = DataRow.of("part_code_", partCode, "obj_code_", objCode,
                            "add_standard_", true, "tb_", tb);
                    dataSet.head().copyValues(dataRow);
                    // 判断单据是否存在
                    String srcNo = row.getString("src_no_");
                    String srcIt = row.getString("src_it_");
                    // Heads whose status_ is -1 are ignored, so such a head does not count as
                    // existing and a fresh one is appended for the same source, part and lot.
                    EntityOne<QCCheckRegisterHEntity> one = EntityOne.open(handle, QCCheckRegisterHEntity.class,
                            where -> where.eq("src_no_", srcNo).eq("part_code_", partCode).eq("lot_no_", lotNo)
                                    .neq("status_", -1));
                    if (one.isEmpty()) {
                        // The new head takes its type from the message and its source table from
                        // the row's tb_.
                        DataRow headIn = DataRow.of("part_code_", partCode, "type_", entity.getType(),
                                "src_no_", srcNo, "src_tb_", tb,
                                "check_num_", row.getDouble("check_num_"), "lot_no_",
                                lotNo, "lot_num_", row.getDouble("lot_num_"), "src_it_", srcIt,
                                "obj_code_", row.getString("obj_code_"), "inspect_type_", row.getString("inspect_type_"),
                                "sup_code_", row.getString("sup_code_"));
                        DataSet dataOut = ((SvrTranQC) Application.getBean(SvrTranQC.class))
                                .appendHead(handle, headIn);
                        // A failed append is thrown, which stops the loop, so rows after the
                        // failing one are not processed.
                        if (dataOut.isFail()) {
                            throw new DataValidateException(dataOut.message());
                        }
                    } else {
                        var head = one.get();
                        // Only check_num_ and lot_num_ change on an existing head, keyed by its
                        // tb_no_.
                        DataRow headIn = DataRow.of("tb_no_", head.getTb_no_(), "check_num_",
                                row.getDouble("check_num_"), "lot_num_", row.getDouble("lot_num_"));
                        ((SvrTranQC) Application.getBean(SvrTranQC.class)).modifyHead(handle, headIn);
                    }
                }
            } else {
                for (DataRow row : dataIn) {
                    String srcNo = row.getString("src_no_");
                    String partCode = row.getString("part_code_");
                    String lotNo = row.getString("lot_no_");
                    EntityOne<QCCheckRegisterHEntity> one = EntityOne.open(handle, QCCheckRegisterHEntity.class,
                            where -> where.eq("src_no_", srcNo).eq("part_code_", partCode).eq("lot_no_", lotNo)
                                    .neq("status_", -1));
                    // Rows with no matching head are skipped without error.
                    if (one.isPresent()) {
                        SvrTranQC svr = Application.getBean(SvrTranQC.class);
                        svr.updateStatus(handle,
                                DataRow.of("tb_no_", one.get().getTb_no_(), "status_", entity.getStatus()));
                    }
                }
            }
        } catch (DataException e) {
            // The subject describes the first row's part, whichever row failed; if that part is
            // not found the subject stays empty and only the reason and link are sent.
            try {
                BatchCache<PartinfoEntity> partInfoList = EntityQuery.findBatch(handle, PartinfoEntity.class);
                PartinfoEntity partInfo = partInfoList.get(dataIn.get(0).getString("part_code_")).orElse(null);
                String subject = "";
                if (partInfo != null) {
                    // Example: code, description and spec, then the category, with class2 and
                    // class3 joined by "-" only when not empty, giving "class1-class2-class3".
                    subject = String.format(Lang.as("商品编号：%s 品名规格：%s %s"), partInfo.getCode_(), partInfo.getDesc_(),
                            partInfo.getSpec_());
                    subject += Lang.as("，类别：") + partInfo.getClass1_();
                    if (!"".equals(partInfo.getClass2_())) {
                        subject += "-" + partInfo.getClass2_();
                    }
                    if (!"".equals(partInfo.getClass3_())) {
                        subject += "-" + partInfo.getClass3_();
                    }
                }
                // The notice goes to the user of the handle that processed the message.
                MVSubscribeSender messageSend = new MVSubscribeSender(handle.getUserCode(),
                        Lang.as("品检送检消息提示"), "");
                messageSend.append(subject).append("<br/>");
                messageSend.append(Lang.as("送检失败原因："));
                messageSend.append(e.getMessage()).append("<br/>");
                // Link to the FrmQCCheckStandard page, opened in a new window, where the part's
                // inspection standard is set up.
                UIUrl url = new UIUrl();
                url.setSite("FrmQCCheckStandard");
                url.setText(Lang.as("商品送检标准设置"));
                url.setTarget("_blank");
                messageSend.append(Lang.as("建议检查一下：")).append(url.toString());
                messageSend.send(handle);
            } catch (Exception e1) {
                // If building or sending the notice fails, the error is logged with corporation,
                // user and the message as JSON.
                log.error("队列：{}，{}", this.getTopic(), e1.getMessage(), new KnowallException(e1).add(
                        handle.getCorpNo(), handle.getUserCode(), JsonTool.toJson(entity)));
            }
        } catch (Exception e) {
            log.error("队列：{}，{}", this.getTopic(), e.getMessage(),
                    new KnowallException(e).add(handle.getCorpNo(), handle.getUserCode(), JsonTool.toJson(entity)));
        }
        // True is returned even after a failure, with the error reported only by notice or log.
        return true;
    }

}
