/*
 * Works out working-time figures for one work plan number. The constructor replays the plan's
 * stored start/stop records, taking the first record's time as the begin time and adding up each
 * gap from a stop to the next start as paused seconds. getActuralHour uses those two values and
 * the latest serial-number scan for a step to get seconds per finished unit, writing a start
 * record first if the plan has none. getStdHour takes a step's standard hour from the step master
 * unless the process route gives a nonzero value.
 */
package com.sytenix.qc.service;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;

import site.diteng.common.make.entity.TechnologicalProcessEntity;
import site.diteng.common.make.entity.WorkplanEntity;
import site.diteng.common.pdm.entity.WorkStepEntity;
import site.diteng.common.pdm.entity.WorkStepTimeEntity;

public class SvrWorkStepTime extends Handle {
    // 开工时间
    private Datetime beginTime;
    private int sleepTime;
    private String tbNo;
    private String deptCode;

    public SvrWorkStepTime(IHandle handle, String tbNo) {
        setSession(handle.getSession());
        this.tbNo = tbNo;
        var mary = EntityMany.open(handle, WorkStepTimeEntity.class, tbNo);
        // The department code is copied into any start record written later and falls back to an
        // empty string when no work plan exists.
        var entity = EntityOne.open(handle, WorkplanEntity.class, tbNo);
        if (entity.isPresent())
            deptCode = entity.get().getDeptCode_();
        else
            deptCode = "";
        beginTime = null;
        sleepTime = 0;
        SqlQuery ds = mary.dataSet();
        Datetime startTime = null, stopTime = null;
        for (ds.first(); ds.fetch();) {
            if (beginTime == null) {
                beginTime = ds.getDatetime("step_time_");
            }
            // type_ 为 0 表示开始，其余表示停止
            if (ds.getInt("type_") == 0) {
                startTime = ds.getDatetime("step_time_");
                // A pause is counted only when a stop came before this start, e.g. stop at 10:00
                // and start at 10:15 adds 900 seconds.
                if (stopTime != null)
                    sleepTime += startTime.subtract(Datetime.DateType.Second, stopTime);
            } else {
                stopTime = ds.getDatetime("step_time_");
            }
        }
    }

    /**
     * 获取工时中取消的时间(单位:秒)
     *
     * @return 删除工时
     */
    public int getSleepTime() {
        return sleepTime;
    }

    /**
     * 得到开始计时的这一笔的时间
     *
     * @return beginTime
     */
    public Datetime getBeginTime() {
        return beginTime;
    }

    /**
     * 获取实际工时
     *
     * @return 实际工时
     */
    public double getActuralHour(String stepCode, int priorTimes, int finishTotal) {
        if (finishTotal == 0)
            return 0;
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select create_time_ from %s", "t_serialno_scan");
        ds.addWhere().eq("corp_no_", getCorpNo()).eq("wk_no_", tbNo)
                .eq("step_code_", stepCode).build();
        // Descending UID puts the latest scan in the first row, which is the one read below.
        ds.add("order by UID_ desc");
        ds.openReadonly();
        // With no scan for this step, 0 is returned before any start record is written.
        if (ds.eof())
            return 0;
        // 如果是新进来的，则直接写入一笔开始工作的进出纪录
        if (this.beginTime == null) {
            beginTime = new Datetime();
            var many = EntityMany.open(this, WorkStepTimeEntity.class, tbNo);
            many.insert(item -> {
                item.setCorp_no_(getCorpNo());
                item.setWk_no_(tbNo);
                item.setDept_code_(deptCode);
                item.setType_(WorkStepTimeEntity.StepTypeEnum.start);
                item.setStep_time_(beginTime);
            });
        }
        Datetime startTime = beginTime.inc(Datetime.DateType.Second, priorTimes + this.sleepTime);
        Datetime now = ds.getDatetime("create_time_");
        // Example: begin 08:00, priorTimes 0, sleepTime 600, latest scan 09:10 gives 3600 seconds
        // over finishTotal 4, so 900; the division truncates to whole seconds.
        int totalTitle = (int) (now.subtract(Datetime.DateType.Second, startTime) / finishTotal);
        return totalTitle;
    }

    public double getStdHour(String partCode, String stepCode) {
        var entityOne = EntityOne.open(this, TechnologicalProcessEntity.class, ref -> ref
                        .eq("part_code_", partCode)
                        .eq("step_code_", stepCode));

        // 标准工时，默认从WorkStepEntity中取得，如果在TechnologicalProcessEntity（工艺管理中）有值，则在此取
        var stepList = EntityQuery.findBatch(this, WorkStepEntity.class);
        var stepData = stepList.get(stepCode);
        // An empty step code gives 0 without reading the step master.
        double stdHour = stepCode.isEmpty() ? 0 : stepData.get().getStdHour_();
        if(entityOne.isPresent() && entityOne.get().getStd_hour_() != 0){
            stdHour = entityOne.get().getStd_hour_();
        }

        return stdHour;
    }
}
