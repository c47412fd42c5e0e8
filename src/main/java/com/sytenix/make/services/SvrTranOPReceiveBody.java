/*
 * Signs for, or withdraws the sign-off on, one body line of a production work report, and keeps
 * linked records in step inside one database transaction. process loads the report head and line,
 * then changes state only when the requested flag differs from the stored one. Signing posts
 * line-side stock movements and advances the dispatch-order process status; withdrawing posts the
 * same movements negated and moves the status back. Report heads of work type 2 also get, through
 * AppendTranAD, or lose, through deleteAD, a finished-goods stock-in line. validateBA may check
 * BOM and material issue first. A queue message to update the plan's received quantity is sent
 * before the commit.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;

import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.rabbitmq.SimpleGroup;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;

import com.sytenix.make.entity.Prodayb;
import com.sytenix.make.entity.Prodayh;
import com.sytenix.make.queue.QueueMakePlanUpdateOP;
import com.sytenix.make.queue.data.QueueMakePlanUpdateOPData;
import com.sytenix.stock.entity.WPProcDetailEntity;
import com.sytenix.stock.services.UpdateLineStock;

import jakarta.persistence.Column;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.EnableScanWPQRCode;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.LocalDefaultWHIn;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.entity.StockCWListEntity;
import site.diteng.common.stock.entity.Tranc2bEntity;
import site.diteng.common.stock.entity.Tranc2hEntity;

/**
 * Service entry: the input head is described by HeadInEntity, the body input is unused, and the
 * output carries the generated stock-in document number and line when one is created.
 */
@Component
@Description("签收报工单单身")
public class SvrTranOPReceiveBody extends CustomEntityService<SvrTranOPReceiveBody.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    /**
     * Used only to turn the warehouse keeper's code into a display name in the permission error.
     */
    @Autowired
    private UserList userList;

    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        /**
         * Report number and line number together identify the body row to change; It_ is also
         * turned into a string key for EntityOne.open.
         */
        @Column(name = "报工单号", nullable = false)
        String TBNo_;
        @Column(name = "报工单序", nullable = false)
        Integer It_;
        /**
         * Target department and line; read only when signing a report whose head has work type 1,
         * where the department must not be empty.
         */
        @Column(name = "转至部门", nullable = true)
        String TakeDept_;
        @Column(name = "转至线别", nullable = true)
        String LineDept_;
        /**
         * Requested state: true signs, false withdraws; nothing is changed when it already matches
         * the stored flag.
         */
        @Column(name = "签收否", nullable = false)
        Boolean IsReceive_;
        /**
         * Only compared with null: any non-null value, true or false, skips both creating and
         * deleting the stock-in line for work type 2.
         */
        @Column(name = "完工入库单自操作", nullable = true)
        Boolean ADOpera_;
    }

    @Override
    protected DataSet process(IHandle handle, SvrTranOPReceiveBody.HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {

        // The whole service is refused unless the corporate option for scanning dispatch-order QR
        // codes is on.
        if (!EnableScanWPQRCode.isOn(handle)) {
            throw new DataQueryException(Lang.as("未启用扫描派工单二维码进行制程移转生产作业模式，不需要签收"));
        }

        // Stays an empty data set unless a stock-in line is generated, so callers get TBNo_/It_
        // only in that case.
        DataSet dataOut = new DataSet();

        // Every write below shares this transaction; an exception anywhere leaves the block before
        // tx.commit(), so no partial sign-off is committed.
        try (Transaction tx = new Transaction(handle)) {
            // 获取报工单单身
            EntityOne<Prodayb> prodayb = EntityOne.open(handle, Prodayb.class, new String[]{headIn.TBNo_, headIn.It_.toString()}).
                    isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s-%s"), headIn.TBNo_, headIn.It_));
            // The head is needed for the work type, document date, department and warehouse used
            // by every later step.
            EntityOne<Prodayh> prodayh = EntityOne.open(handle, Prodayh.class, new String[]{headIn.TBNo_}).
                    isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), headIn.TBNo_));

            Prodayb prodaybEntity = prodayb.get();
            Prodayh prodayhEntity = prodayh.get();

            // Lines without a dispatch-order number are rejected, because the process status, the
            // queue message and the stock-in line are all keyed by it.
            if (Utils.isEmpty(prodaybEntity.getWPNo_())) {
                throw new DataQueryException(Lang.as("该报工单单身没有派工单号，不允许更改签收状态"));
            }
            // Work type picks the branch: 1 (process transfer) requires a target department, 2
            // (direct finish-to-stock) adds the warehouse keeper check and the stock-in line.
            Integer workType = prodayhEntity.getWorkType_();

            //转制程队列更新计划接收数量
            QueueMakePlanUpdateOP queue = SpringBean.get(QueueMakePlanUpdateOP.class);
            //使用rabbitmq组
            SimpleGroup group = new SimpleGroup(handle);
            // The queue message carries the dispatch order and this line's output quantity; its
            // status is set only in the two branches below, yet the message is added and sent
            // after the if block whether or not the state changed.
            QueueMakePlanUpdateOPData queueData = new QueueMakePlanUpdateOPData();
            queueData.setWkNo(prodaybEntity.getWPNo_());
            queueData.setOpNum(prodaybEntity.getOutNum_());

            // Requests that repeat the stored state fall through to the queue and commit without
            // touching any record.
            if (headIn.IsReceive_ != prodaybEntity.isIsReceive_()) {
                if (headIn.IsReceive_) { // 签收
                    if (workType == 1) { //来源是 工序转移
                        //签收时保留线别
                        if (Utils.isEmpty(headIn.TakeDept_)) {
                            throw new DataQueryException(Lang.as("制程移转签收时转至部门不能为空"));
                        }
                        // Overwrites the line's target department and line with the scanned values
                        // before the line-side stock-in below reads them.
                        prodaybEntity.setTakeDept_(headIn.TakeDept_);
                        prodaybEntity.setLineDept_(headIn.LineDept_);
                    }
                    prodaybEntity.setIsReceive_(true);
                    // Records who signed; withdrawing clears this back to null.
                    prodaybEntity.setReceiveUser_(handle.getUserCode());

                    prodayb.post(prodaybEntity);

                    // Only the first body line copies its target department up to the head.
                    if (headIn.It_ == 1) {
                        prodayhEntity.setTakeDept_(prodaybEntity.getTakeDept_());
                        prodayh.post(prodayhEntity);

                    }

                    HistoryLevel.Year1.append(handle, String.format(Lang.as("%s 签收了报工单 %s-%s"), handle.getSession().getUserName(), headIn.TBNo_, headIn.It_));
                    // Rereads the work type from the head just posted; the direct finish-to-stock
                    // check below relies on this value.
                    workType = prodayhEntity.getWorkType_();

                    WPProcDetailEntity.ProcStatusEnum procStatus = WPProcDetailEntity.ProcStatusEnum.已报工;
                    // 是否由制程直接完工入库
                    if (workType == 2) {
                        // 签收人必须为仓库的仓管员方能签收报工单
                        StockCWListEntity cwListEntity = EntityQuery.findOne(handle, StockCWListEntity.class, prodayhEntity.getWHCode_()).
                                orElseThrow(() -> new DataQueryException(Lang.as("仓别 %s 不存在！"), prodayhEntity.getWHCode_()));
                        // Only the warehouse keeper of the report's warehouse may sign: an empty
                        // keeper code or a different user code stops the sign-off.
                        String manageCode = cwListEntity.getManageCode_();
                        if (Utils.isEmpty(manageCode)) {
                            throw new DataQueryException(Lang.as("仓别 %s 的仓管员为空，不允许签收！"), prodayhEntity.getWHCode_());
                        }
                        if (!manageCode.equals(handle.getUserCode())) {
                            throw new DataQueryException(Lang.as("您没有权限签收仓别 %s 的报工单，请联系仓管员 %s 处理"), prodayhEntity.getWHCode_(), userList.getName(manageCode));
                        }

                        // 验证BOM表是否存在、是否已领料
                        if (CorpConfig.effectOPValidateBA(handle)) {
                            // Runs only when the corporate setting asks for it, and before any
                            // stock-in line is created, so a failed check writes no stock-in
                            // document.
                            validateBA(handle, prodaybEntity);
                        }

                        //未指定完工入库单自操作时，生成完工入库单
                        if (headIn.ADOpera_ == null)
                            dataOut = AppendTranAD(handle, prodayhEntity, prodaybEntity);

                        // Direct finish-to-stock moves the process to the completed status; other
                        // work types stop at the reported status.
                        procStatus = WPProcDetailEntity.ProcStatusEnum.已完成;

                    }
                    // 转至部门、线别产生线边仓的转入单
                    if (!"".equals(prodaybEntity.getTakeDept_())) {
                        // Stock-in to the target department's line-side stock, using the good
                        // output quantity; department codes are cut to 12 characters and line
                        // codes to 16, e.g. a 15-character department code keeps its first 12.
                        UpdateLineStock upTakeDept = Application.getBean(handle, UpdateLineStock.class);
                        upTakeDept.setTbNo(headIn.TBNo_);
                        upTakeDept.setIt(headIn.It_);
                        upTakeDept.setTBDate(prodayhEntity.getTBDate_().toFastDate());
                        upTakeDept.setDeptCode(prodaybEntity.getTakeDept_().length() > 12 ? prodaybEntity.getTakeDept_().substring(0, 12) : prodaybEntity.getTakeDept_());
                        upTakeDept.setLineCode(prodaybEntity.getLineDept_().length() > 16 ? prodaybEntity.getLineDept_().substring(0, 16) : prodaybEntity.getLineDept_());
                        upTakeDept.setPartCode(prodaybEntity.getPartCode_());
                        upTakeDept.setInNum(prodaybEntity.getOutNum_());
                        upTakeDept.exec();
                    }
                    // 来源部门、线别产生线边仓的转出单
                    UpdateLineStock upDept = Application.getBean(handle, UpdateLineStock.class);
                    upDept.setTbNo(headIn.TBNo_);
                    upDept.setIt(headIn.It_);
                    upDept.setTBDate(prodayhEntity.getTBDate_().toFastDate());
                    upDept.setDeptCode(prodaybEntity.getDeptCode_().length() > 12 ? prodaybEntity.getDeptCode_().substring(0, 12) : prodaybEntity.getDeptCode_());
                    upDept.setLineCode(prodaybEntity.getWatchStaff_().length() > 16 ? prodaybEntity.getWatchStaff_().substring(0, 16) : prodaybEntity.getWatchStaff_());
                    upDept.setPartCode(prodaybEntity.getPartCode_());
                    upDept.setOutNum(prodaybEntity.getNum_());
                    upDept.setSrcapNum(prodaybEntity.getSrcapNum_());
                    upDept.exec();
                    // Copied into an effectively final local so the lambda below can read it.
                    WPProcDetailEntity.ProcStatusEnum status = procStatus;
                    // Adds this line's output to the dispatch-order process quantity, e.g. OPNum_
                    // 60 plus OutNum_ 40 becomes 100, and sets the status chosen above.
                    EntityOne.open(handle, WPProcDetailEntity.class, new String[]{prodaybEntity.getWPNo_(), prodaybEntity.getProcCode_()}).
                            update(item -> {
                                item.setStatus_(status);
                                item.setOPNum_(item.getOPNum_() + prodaybEntity.getOutNum_());
                            });


                    queueData.setStatus(1);
                } else {    // 取消签收，冲回线边仓的转入、转出数量（数量为负数）
                    // Mirrors the signing branch: the stock-in line is removed only under the same
                    // conditions that made AppendTranAD create it.
                    if (workType == 2 && headIn.ADOpera_ == null) {
                        deleteAD(handle, prodayhEntity, prodaybEntity);
                    }
                    String wpNo = prodaybEntity.getWPNo_();
                    String procCode = prodaybEntity.getProcCode_();
                    // 冲回转至部门、线别线边仓的转入单
                    if (!"".equals(prodaybEntity.getTakeDept_())) {
                        // Same target-side call as when signing, with the output quantity negated,
                        // e.g. 40 becomes -40, which reverses the earlier stock-in.
                        UpdateLineStock upTakeDept = Application.getBean(handle, UpdateLineStock.class);
                        upTakeDept.setTbNo(headIn.TBNo_);
                        upTakeDept.setIt(headIn.It_);
                        upTakeDept.setTBDate(prodayhEntity.getTBDate_().toFastDate());
                        upTakeDept.setDeptCode(prodaybEntity.getTakeDept_().length() > 12 ? prodaybEntity.getTakeDept_().substring(0, 12) : prodaybEntity.getTakeDept_());
                        upTakeDept.setLineCode(prodaybEntity.getLineDept_().length() > 16 ? prodaybEntity.getLineDept_().substring(0, 16) : prodaybEntity.getLineDept_());
                        upTakeDept.setPartCode(prodaybEntity.getPartCode_());
                        upTakeDept.setInNum(prodaybEntity.getOutNum_() * -1.0);
                        upTakeDept.exec();
                    }
                    // Reverses the source-side stock-out by passing negative reported and scrap
                    // quantities.
                    UpdateLineStock upDept = Application.getBean(handle, UpdateLineStock.class);
                    upDept.setTbNo(headIn.TBNo_);
                    upDept.setIt(headIn.It_);
                    upDept.setTBDate(prodayhEntity.getTBDate_().toFastDate());
                    upDept.setDeptCode(prodaybEntity.getDeptCode_().length() > 12 ? prodaybEntity.getDeptCode_().substring(0, 12) : prodaybEntity.getDeptCode_());
                    upDept.setLineCode(prodaybEntity.getWatchStaff_().length() > 16 ? prodaybEntity.getWatchStaff_().substring(0, 16) : prodaybEntity.getWatchStaff_());
                    upDept.setPartCode(prodaybEntity.getPartCode_());
                    upDept.setOutNum(prodaybEntity.getNum_() * -1.0);
                    upDept.setSrcapNum(prodaybEntity.getSrcapNum_() * -1.0);
                    upDept.exec();
                    // Looks for any confirmed (Final_ = 1) TranC2B row tied to this dispatch order
                    // and process, to decide where the status falls back to.
                    BuildQuery ds = new BuildQuery(handle);
                    ds.add("select TBNo_ from %s", "TranC2B");
                    ds.byField("CorpNo_", handle.getCorpNo());
                    ds.byField("WKNo_", wpNo);
                    ds.byField("ProcCode_", procCode);
                    ds.byField("Final_", 1);
                    ds.openReadonly();
                    // No such row gives the dispatched status; at least one gives the
                    // materials-issued status.
                    WPProcDetailEntity.ProcStatusEnum status = ds.dataSet().eof() ? WPProcDetailEntity.ProcStatusEnum.已派工 : WPProcDetailEntity.ProcStatusEnum.已领料;

                    EntityOne.open(handle, WPProcDetailEntity.class, new String[]{wpNo, procCode}).update(item -> {
                        item.setStatus_(status);
                        // Takes the output back off the process quantity, e.g. 100 minus 40
                        // returns to 60.
                        item.setOPNum_(item.getOPNum_() - prodaybEntity.getOutNum_());
                    });

                    prodaybEntity.setIsReceive_(false);
                    prodaybEntity.setReceiveUser_(null);
                    // The report line is saved unsigned only after the stock-in deletion and the
                    // stock reversals have succeeded.
                    prodayb.post(prodaybEntity);

                    queueData.setStatus(-1);
                }
            }
            //转制程队列更新计划接收数量
            group.addItem(queue.getToLocal(handle, queueData));
            //rabbitmq组启动
            group.start();
            // The queue group is started before the commit, so a later failure in the commit does
            // not hold back the message.
            tx.commit();
        }

        return dataOut.setOk();
    }

    /**
     * 签收的报工单信息若取消签收，则将相关联的完工入库单单身也删除
     *
     * @param handle
     * @param prodaybEntity
     * @throws DataException
     */
    private void deleteAD(IHandle handle, Prodayh prodayhEntity, Prodayb prodaybEntity) throws DataException {

        // Finds every TranC2B line whose number is matched with a LIKE on the AD type name and
        // whose source is this report line.
        Set<Tranc2bEntity> tranc2bSet = EntityQuery.findMany(handle, Tranc2bEntity.class, where ->
                where.like("TBNo_", TBType.AD.name(), SqlWhere.LinkOptionEnum.Right).eq("SrcNo_", prodaybEntity.getTBNo_()).eq("SrcIt_", prodaybEntity.getIt_()));
        for (Tranc2bEntity tranc2b : tranc2bSet) {
            // Confirmed stock-in documents are first set back to status 0, since the body delete
            // is called only after that; a failed call stops the run with the service's message.
            if (tranc2b.getFinal_()) {
                ServiceSign svr2 = StockServices.TAppTranAD.update_status.callLocal(handle,
                        DataRow.of("TBNo_", tranc2b.getTBNo_(), "Status_", 0));
                DataValidateException.stopRun(svr2.message(), svr2.isFail());
            }
            // NotReceive_ is passed as true on each delete; any failure aborts the whole
            // withdrawal through the outer transaction.
            ServiceSign svr2 = StockServices.TAppTranAD.deleteBody.callLocal(handle,
                    DataRow.of("TBNo_", tranc2b.getTBNo_(), "It_", tranc2b.getIt_(), "NotReceive_", true));
            DataValidateException.stopRun(svr2.message(), svr2.isFail());
        }

    }

    /**
     * 签收报工单信息新增完工入库单
     *
     * @throws DataException
     */
    private DataSet AppendTranAD(IHandle handle, Prodayh prodayhEntity, Prodayb prodaybEntity) throws DataException {
        // 生成对应仓别、业务日期是否有未确认的完工入库单，无则新增，反之增加完工入库单单身
        BuildQuery f = new BuildQuery(handle);
        // Candidate heads: unconfirmed stock-in documents of type AD with the report's date,
        // department and warehouse.
        f.add("select * from %s h", "TranC2H");
        f.byField("h.CorpNo_", handle.getCorpNo());
        f.byField("h.TB_", TBType.AD.name());
        f.byField("h.TBDate_", prodayhEntity.getTBDate_());
        f.byField("h.DeptCode_", prodayhEntity.getDeptCode_());
        f.byField("h.WHCode_", prodayhEntity.getWHCode_());
        f.byField("h.Status_", 0);
        // Document numbers that already hold a line for this part and report line; these heads are
        // skipped so one report line is never booked twice in the same document.
        Set<String> usedTBNos = EntityQuery.findMany(handle, Tranc2bEntity.class, where ->
                        where.eq("PartCode_", prodaybEntity.getPartCode_()).eq("SrcNo_", prodaybEntity.getTBNo_()).eq("SrcIt_", prodaybEntity.getIt_()))
                .stream().map(Tranc2bEntity::getTBNo_).collect(Collectors.toSet());
        f.openReadonly();

        String existNo = null;
        DataSet dsHead = f.dataSet();
        dsHead.first();
        // The first candidate head not in usedTBNos is reused; if all are used, or none exist, a
        // new document is created.
        while (dsHead.fetch()) {
            if (!usedTBNos.contains(dsHead.getString("TBNo_"))) {
                existNo = dsHead.getString("TBNo_");
                break;
            }
        }

        String tbNo;
        if (existNo == null) {
            // New head: number from the AD sequence, status 0 and Final_ false so later sign-offs
            // on the same date, department and warehouse can find and reuse it.
            tbNo = BuildTBNo.CreateOfTB(handle, TBType.AD);
            EntityOne<Tranc2hEntity> tranc2h = EntityOne.open(handle, Tranc2hEntity.class, new String[]{tbNo});
            Tranc2hEntity tranc2hEntity = new Tranc2hEntity();
            tranc2hEntity.setID_(Utils.newGuid());
            tranc2hEntity.setSalesCode_(handle.getUserCode());
            tranc2hEntity.setTBDate_(prodayhEntity.getTBDate_());
            tranc2hEntity.setDeptCode_(prodayhEntity.getDeptCode_());
            tranc2hEntity.setManageNo_(null);
            tranc2hEntity.setWHCode_(prodayhEntity.getWHCode_());
            //接入指定客户完工入库的仓别配置
            if (PluginFactory.enabled(handle, CustomerList.Customer_JiangShan.class)) {
                // When that customer plugin is on and a user default stock-in warehouse is set, it
                // replaces the report's warehouse on the new head only; a reused head keeps its
                // own warehouse.
                String defaultCWCode = Application.getBean(LocalDefaultWHIn.class).getValue(handle);
                //如果设置了默认入库仓别，则覆盖
                if (!Utils.isEmpty(defaultCWCode))
                    tranc2hEntity.setWHCode_(defaultCWCode);
            }
            tranc2hEntity.setStatus_(0);
            tranc2hEntity.setExRate_(1.0);
            tranc2hEntity.setTOriAmount_(0.00);
            tranc2hEntity.setFinal_(false);
            tranc2hEntity.setTax_(0.00);
            tranc2hEntity.setPayType_(1);
            tranc2hEntity.setTB_(TBType.AD.name());

            tranc2hEntity.setTBNo_(tbNo);
            tranc2hEntity.setCurrency_("CNY");
            tranc2h.post(tranc2hEntity);
        } else {
            tbNo = existNo;
        }

        // Reopened by number in both cases so the head's running amount and the body list are read
        // from stored rows.
        EntityOne<Tranc2hEntity> tranc2h = EntityOne.open(handle, Tranc2hEntity.class, new String[]{tbNo}).
                isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
        // All existing body lines of the chosen document, used for the duplicate check and to
        // number the new line.
        EntityMany<Tranc2bEntity> tranc2b = EntityMany.open(handle, Tranc2bEntity.class, new String[]{tbNo});
        // 若已存在该部品、对应源单、源单项次在单身中，不准新增
        if (tranc2b.dataSet().locate("PartCode_;SrcNo_;SrcIt_", prodaybEntity.getPartCode_(), prodaybEntity.getTBNo_(), prodaybEntity.getIt_()))
            throw new DataQueryException(Lang.as("单据 %s 已经存在该报工单单身商品了，请重试！"), tbNo);

        Tranc2hEntity tranc2hEntity = tranc2h.get();
        double amount = tranc2hEntity.getTOriAmount_();
        boolean cwctrl = EnableTranDetailCW.isOn(handle);
        Tranc2bEntity tranc2bEntity;
        // 将工单转入单身
        tranc2bEntity = tranc2b.newEntity();
        tranc2bEntity.setTBNo_(tbNo);
        // New line number is the current count plus one, e.g. three existing lines give It_ 4.
        tranc2bEntity.setIt_(tranc2b.size() + 1);
        tranc2bEntity.setPartCode_(prodaybEntity.getPartCode_());
        tranc2bEntity.setNum_(prodaybEntity.getOutNum_());
        tranc2bEntity.setSpareNum_(0.00);
        // Description, spec, unit and prices come from the part master's first row for the part
        // code.
        BuildQuery bqPart = new BuildQuery(handle);
        bqPart.add("select pi.Desc_,pi.Spec_,pi.Unit_,pi.InUP_,pi.CostUP_,pi.CWCode_");
        bqPart.add("from %s pi", "PartInfo");
        bqPart.byField("pi.CorpNo_", handle.getCorpNo());
        bqPart.byField("pi.Code_", prodaybEntity.getPartCode_());
        bqPart.openReadonly();
        DataSet cdsPartStock = bqPart.dataSet();
        tranc2bEntity.setDesc_(cdsPartStock.getString("Desc_"));
        tranc2bEntity.setSpec_(cdsPartStock.getString("Spec_"));
        tranc2bEntity.setUnit_(cdsPartStock.getString("Unit_"));
        tranc2bEntity.setSrcNo_(prodaybEntity.getTBNo_());
        tranc2bEntity.setSrcIt_(prodaybEntity.getIt_());
        tranc2bEntity.setCostUP_(cdsPartStock.getDouble("CostUP_"));
        tranc2bEntity.setOriUP_(cdsPartStock.getDouble("InUP_"));
        // With per-line warehouses enabled the line takes the part's own warehouse, otherwise the
        // report's warehouse; the plugin default below overrides both when set.
        if (cwctrl) {
            tranc2bEntity.setCWCode_(cdsPartStock.getString("CWCode_"));
        } else {
            tranc2bEntity.setCWCode_(prodayhEntity.getWHCode_());
        }
        //接入指定客户完工入库的仓别配置
        if (PluginFactory.enabled(handle, CustomerList.Customer_JiangShan.class)) {
            String defaultCWCode = Application.getBean(LocalDefaultWHIn.class).getValue(handle);
            //如果设置了默认入库仓别，则覆盖
            if (!Utils.isEmpty(defaultCWCode))
                tranc2bEntity.setCWCode_(defaultCWCode);
        }
        // Line amount is unit price times quantity, e.g. InUP_ 2.5 times output 40 gives 100,
        // which is added to the head's running total.
        amount += tranc2bEntity.getOriUP_() * tranc2bEntity.getNum_();
        tranc2bEntity.setOriAmount_(tranc2bEntity.getOriUP_() * tranc2bEntity.getNum_());
        tranc2bEntity.setCurStock_(0.00);
        tranc2bEntity.setRemark_(prodaybEntity.getRemark_());
        tranc2bEntity.setFinal_(false);
        //订单编号、订单序
        tranc2bEntity.setOrdNo_(prodaybEntity.getOrdNo_());
        tranc2bEntity.setOrdIt_(prodaybEntity.getOrdIt_());
        //换算率、实交数量1
        tranc2bEntity.setRate1_(prodaybEntity.getRate1_());
        tranc2bEntity.setNum1_(prodaybEntity.getNum1_());
        //派工单单号
        tranc2bEntity.setWKNo_(prodaybEntity.getWPNo_());
        // Each new line gets a fresh GUID as its update key.
        tranc2bEntity.setUpdateKey_(Utils.newGuid());
        tranc2b.post(tranc2bEntity);
        tranc2hEntity.setTOriAmount_(amount);
        // The head is saved after the body so the stored total includes the new line.
        tranc2h.post(tranc2hEntity);
        DataSet dataOut = new DataSet();
        // Returns the chosen document number and the new line number; process passes this back as
        // its output.
        dataOut.head().setValue("TBNo_", tbNo).setValue("It_", tranc2bEntity.getIt_());
        return dataOut;
    }

    /**
     * 完工入库签收前验证制程BOM表是否存在、订单是否已领料，不通过则抛出异常
     *
     * @param handle
     * @throws DataException
     */
    private void validateBA(IHandle handle, Prodayb prodaybEntity) throws DataException {
        // Supplies the total reported quantity for the order line and process, which sizes the BOM
        // expansion.
        OPFinishNum opFinishNum = Application.getBean(OPFinishNum.class);

        String ordNo = prodaybEntity.getOrdNo_();
        int ordIt = prodaybEntity.getOrdIt_();

        // 没有订单编号时不需验证
        if ("".equals(ordNo))
            return;

        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(handle, BomProcessEntity.class);
        String procCode = prodaybEntity.getProcCode_();
        // Process name used only in the missing-BOM message.
        String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);

        // 计算总报数
        double finishNum = opFinishNum.getOPFinishNum(handle, ordNo, ordIt, procCode);

        // 查询订单的商品与客户
        BuildQuery bqMK = new BuildQuery(handle);
        bqMK.add("select b.PartCode_,h.CusCode_ from %s b", "OrdB");
        bqMK.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");
        bqMK.byField("b.CorpNo_", handle.getCorpNo());
        bqMK.byField("b.TBNo_", ordNo);
        bqMK.byField("b.It_", ordIt);
        bqMK.byField("b.Final_", 1);
        bqMK.openReadonly();
        DataSet dsMK = bqMK.dataSet();

        // If the order line is not found or not confirmed, the check is skipped rather than
        // failed.
        if (dsMK.eof())
            return;

        // 按完工数量展开BOM表
        DataSet dsDetail = PdmServices.SvrExportBOM.execute.callLocal(handle,
                DataRow.of("product", dsMK.getString("PartCode_"), "makeNum", finishNum, "cusCode", dsMK.getString("CusCode_"))).elseThrow();
        if (dsDetail.eof())
            return;

        dsDetail.first();
        // Keeps only BOM rows that belong to this report's process, so a BOM with no rows for the
        // process counts as missing.
        while (dsDetail.fetch()) {
            if (!procCode.equals(dsDetail.getString("ProcCode_"))) {
                dsDetail.delete();
            }
        }
        dsDetail.first();

        if (dsDetail.eof())
            throw new DataValidateException(String.format(Lang.as("订单 %s 序 %s 制程 %s BOM表不存在，签收失败！"), ordNo, ordIt, procName));

        // 验证是否已领料
        BuildQuery dsBA = new BuildQuery(handle);
        // Any confirmed line of a BA-type document on this order line counts as material issued;
        // none means the sign-off fails.
        dsBA.add("select b.TBNo_ from %s b", "TranC2B");
        dsBA.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.TB_='BA'", "TranC2H");
        dsBA.byField("b.CorpNo_", handle.getCorpNo());
        dsBA.byField("b.OrdNo_", ordNo);
        dsBA.byField("b.OrdIt_", ordIt);
        dsBA.byField("b.Final_", 1);
        dsBA.openReadonly();
        if (dsBA.dataSet().eof())
            throw new DataValidateException(String.format(Lang.as("订单 %s 序 %s 还未领料，签收失败！"), ordNo, ordIt));

    }

}
