/*
 * Queued job that moves production-plan dates within one line. Plans in an old date range move
 * right so that they end on a target online date, and plans between the old range and that date
 * move left to fill the gap. create packs the parameters into a QueueChangeMakeLineData message
 * and starts a group. execute later reads them back, loads both sets of MakePlanEntity rows,
 * changes their online dates in memory and then posts them.
 */
package com.sytenix.make.queue;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.log.KnowallException;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.queue.AbstractObjectQueue;
import cn.cerc.mis.queue.CustomMessageData;

import com.sytenix.make.entity.MakePlanEntity;

import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

@Component
@Description("调整线别生产计划")
public class QueueChangeMakeLine extends AbstractObjectQueue<QueueChangeMakeLine.QueueChangeMakeLineData> {
    private static final Logger log = LoggerFactory.getLogger(QueueChangeMakeLine.class);

    @Override
    public boolean execute(IHandle handle, QueueChangeMakeLineData entity, MessageProps props) {
        String old_line_code = entity.getOld_line_code();
        String start_date = entity.getOld_start_date();
        String end_date = entity.getOld_end_date();
        String new_line_code = entity.getNew_line_code();
        String new_online_date = entity.getNew_online_date();
        // 转换为日期，计算旧线别的生产总天数
        FastDate old_start_date = new FastDate(start_date);
        FastDate old_end_date = new FastDate(end_date);
        // Inclusive length of the old range, used as the left shift for the other block; e.g. an
        // old range from the 1st to the 3rd gives 3 - 1 + 1 = 3.
        int new_left_step = old_end_date.subtract(Datetime.DateType.Day, old_start_date) + 1;
        // 旧线别需要移动的天数
        FastDate new_end_date = new FastDate(new_online_date);
        // Distance from the old end to the target date, used as the right shift; with the old end
        // on the 3rd and the target on the 10th this is 7.
        int old_right_step = new_end_date.subtract(Datetime.DateType.Day, old_end_date);
        // 新线别的开始日期
        FastDate new_start_date = new_end_date.inc(Datetime.DateType.Day, -(old_right_step - 1)).toFastDate();

        // Rows move only when the old and new line codes match; for differing codes the message
        // completes with no change.
        if (old_line_code.equals(new_line_code)) {
            // 旧线别
            EntityMany<MakePlanEntity> old_pls = EntityMany.open(handle, MakePlanEntity.class, (Consumer<SqlWhere>) where -> {
                where.eq("corp_no_", handle.getCorpNo())
                        .eq("line_code_", old_line_code)
                        .between("online_date_", start_date, end_date);
            });
            // An empty old range raises an error with the line and dates attached, so nothing is
            // shifted.
            if (old_pls.isEmpty()) {
                throw new KnowallException("旧线别信息不存在").add(old_line_code).add(start_date).add(end_date);
            }
            List<MakePlanEntity> old_list = old_pls.stream().toList();
            // 右移旧线别的日期
            old_list.forEach(item -> {
                // In the example, plans on the 1st to the 3rd move to the 8th to the 10th and end
                // on the target date.
                Datetime right_date = item.getOnline_date_().inc(Datetime.DateType.Day, old_right_step);
                log.info("right move {} + {} -> {}", item.getOnline_date_(), old_right_step, right_date);
                item.setOnline_date_(right_date);
            });

            // 新线别
            List<MakePlanEntity> new_list = EntityMany.open(handle, MakePlanEntity.class, (Consumer<SqlWhere>) where -> {
                where.eq("corp_no_", handle.getCorpNo())
                        .eq("line_code_", new_line_code)
                        .between("online_date_", new_start_date, new_end_date);
            }).stream().toList();
            // 左移新线别的日期
            new_list.forEach(item -> {
                // In the example, plans on the 4th to the 10th move to the 1st to the 7th, so the
                // two blocks swap places.
                Datetime left_date = item.getOnline_date_().inc(Datetime.DateType.Day, -new_left_step);
                log.info("left move {} - {} -> {}", item.getOnline_date_(), new_left_step, left_date);
                item.setOnline_date_(left_date);
            });
            // Posting waits until both lists are loaded because the second query reads stored
            // dates; posting the shifted first block earlier would put it inside the 4th to 10th
            // window, and it would be picked up and moved back.
            old_list.forEach(MakePlanEntity::post);
            new_list.forEach(MakePlanEntity::post);
        }
        return true;
    }

    // 队列数据，将变更线别的信息传入队列
    public class QueueChangeMakeLineData extends CustomMessageData {
        /**
         * Fields travel as plain strings; execute parses the three dates with FastDate.
         */
        String old_line_code;
        String old_start_date;
        String old_end_date;
        String new_line_code;
        String new_online_date;

        public QueueChangeMakeLineData() {
        }

        public QueueChangeMakeLineData(String old_line_code, String old_start_date, String old_end_date, String new_line_code, String new_online_date) {
            this.old_line_code = old_line_code;
            this.old_start_date = old_start_date;
            this.old_end_date = old_end_date;
            this.new_line_code = new_line_code;
            this.new_online_date = new_online_date;
        }

        @Override
        public boolean validate() {
            // A message is rejected if any of the five fields is empty, before the parent's own
            // checks run.
            if (Utils.isEmpty(old_line_code)) {
                return false;
            }
            if (Utils.isEmpty(old_start_date)) {
                return false;
            }
            if (Utils.isEmpty(old_end_date)) {
                return false;
            }
            if (Utils.isEmpty(new_line_code)) {
                return false;
            }
            if (Utils.isEmpty(new_online_date)) {
                return false;
            }
            return super.validate();
        }

        public String getOld_line_code() {
            return old_line_code;
        }

        public void setOld_line_code(String old_line_code) {
            this.old_line_code = old_line_code;
        }

        public String getOld_start_date() {
            return old_start_date;
        }

        public void setOld_start_date(String old_start_date) {
            this.old_start_date = old_start_date;
        }

        public String getOld_end_date() {
            return old_end_date;
        }

        public void setOld_end_date(String old_end_date) {
            this.old_end_date = old_end_date;
        }

        public String getNew_line_code() {
            return new_line_code;
        }

        public void setNew_line_code(String new_line_code) {
            this.new_line_code = new_line_code;
        }

        public String getNew_online_date() {
            return new_online_date;
        }

        public void setNew_online_date(String new_online_date) {
            this.new_online_date = new_online_date;
        }
    }

    /**
     * Exposes the message data class this queue works with.
     */
    public Class<QueueChangeMakeLineData> getClazz() {
        return QueueChangeMakeLineData.class;
    }

    // 创建队列，将变更线别的信息传入队列
    public void create(IHandle handle, String old_line_code, String old_start_date, String old_end_date, String new_line_code, String new_online_date) {
        // The message is queued through the Spring-managed bean rather than through this instance.
        QueueChangeMakeLine queue = SpringBean.get(QueueChangeMakeLine.class);
        // The group title carries the source and target line codes, so the job can be told apart
        // from others.
        MessageGroup group = new MessageGroup(handle, String.format("%s(%s->%s)", Lang.as("变更线别生产计划"), old_line_code, new_line_code));
        // The group holds this single item, and start is called only after the item is added.
        group.addItem(queue.getToLocal(handle, new QueueChangeMakeLineData(old_line_code, old_start_date, old_end_date, new_line_code, new_online_date)));
        group.start();
    }
}
