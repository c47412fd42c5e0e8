/*
 * Serves the production kanban's dashboard panels from one Redis hash per corporation, with one
 * hash field per panel. Each of the seven readers calls KanbanConfig.extend with the class name
 * and corporation number, builds the same hash key, reads its own field with HGET and parses it
 * into a DataSet. When that set has no current row, the reader queues a KanbanQueueData for the
 * corporation on QueueMKPanel. It still returns the empty set with an OK state, so a caller may
 * see nothing until the hash is filled. No method here writes the hash.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.other.MemoryBuffer;

import com.sytenix.make.task.QueueMKPanel;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.diteng.common.admin.config.kanban.KanbanConfig;
import site.diteng.common.admin.config.kanban.KanbanQueueData;
import site.diteng.common.admin.services.cache.BufferType;

/**
 * Prototype scope gives each container lookup its own instance, and the class holds no fields, so
 * no state passes between calls.
 */
@Scope("prototype")
@Component
@Description("生产看板数据汇总读取器")
public class SvrMKPanel implements IService {
    @Description("顶部数据(本月订单金额、今日排单、生产中、今日入库)")
    public DataSet getTopData(IHandle handle, DataRow headIn) {
        // This runs before the cache read on every call, with the same class name and corporation
        // number that form the hash key.
        KanbanConfig.extend(SvrMKPanel.class.getSimpleName(), handle.getCorpNo());

        // 先从缓存中取数据
        String key = MemoryBuffer.buildKey(BufferType.getKanBan, new String[]{
                String.join(".", SvrMKPanel.class.getSimpleName(), handle.getCorpNo()), Utils.intToStr(10)});
        // The key above joins the class name and corporation number with a dot and adds the fixed
        // part "10". Every method builds it the same way, so all panels of one corporation share
        // one hash and differ only by field name.
        String json;
        // Try-with-resources returns the connection as soon as the single HGET finishes, before
        // any parsing.
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.hget(key, "top_data_");
        }
        DataSet ds = new DataSet().setJson(json);
        // eof() is the only hit-or-miss test: parsed contents with no current row count as a miss.
        if (ds.eof()) {
            // On a miss nothing is computed here; a request tagged with the corporation number is
            // handed to QueueMKPanel, and the empty set goes straight back.
            KanbanQueueData queueData = new KanbanQueueData(handle.getCorpNo());
            SpringBean.get(QueueMKPanel.class).appendToLocal(handle, queueData);
        }
        // setOk is applied on hit and miss alike, so the state alone does not tell an empty cache
        // from a filled panel.
        return ds.setOk();
    }

    /**
     * Reads field MK_Status_; the key, miss handling and state match getTopData.
     */
    @Description("中间数据(订单状态)")
    public DataSet getTranMKStatus(IHandle handle, DataRow headIn) {
        KanbanConfig.extend(SvrMKPanel.class.getSimpleName(), handle.getCorpNo());

        // 从缓存中获取数据
        String key = MemoryBuffer.buildKey(BufferType.getKanBan, new String[]{
                String.join(".", SvrMKPanel.class.getSimpleName(), handle.getCorpNo()), Utils.intToStr(10)});
        String json;
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.hget(key, "MK_Status_");
        }
        DataSet ds = new DataSet().setJson(json);
        if (ds.eof()) {
            KanbanQueueData queueData = new KanbanQueueData(handle.getCorpNo());
            SpringBean.get(QueueMKPanel.class).appendToLocal(handle, queueData);
        }
        return ds.setOk();
    }

    /**
     * Reads field MK_Statis_, with the same flow as getTopData.
     */
    @Description("生产统计")
    public DataSet getTranMKStatis(IHandle handle, DataRow headIn) {
        KanbanConfig.extend(SvrMKPanel.class.getSimpleName(), handle.getCorpNo());

        // 从缓存中获取数据
        String key = MemoryBuffer.buildKey(BufferType.getKanBan, new String[]{
                String.join(".", SvrMKPanel.class.getSimpleName(), handle.getCorpNo()), Utils.intToStr(10)});
        String json;
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.hget(key, "MK_Statis_");
        }
        DataSet ds = new DataSet().setJson(json);
        if (ds.eof()) {
            KanbanQueueData queueData = new KanbanQueueData(handle.getCorpNo());
            SpringBean.get(QueueMKPanel.class).appendToLocal(handle, queueData);
        }
        return ds.setOk();
    }

    /**
     * Reads field stock_data_, with the same flow as getTopData.
     */
    @Description("库存数据")
    public DataSet getStockData(IHandle handle, DataRow headIn) {
        KanbanConfig.extend(SvrMKPanel.class.getSimpleName(), handle.getCorpNo());

        // 从缓存中获取数据
        String key = MemoryBuffer.buildKey(BufferType.getKanBan, new String[]{
                String.join(".", SvrMKPanel.class.getSimpleName(), handle.getCorpNo()), Utils.intToStr(10)});
        String json;
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.hget(key, "stock_data_");
        }
        DataSet ds = new DataSet().setJson(json);
        if (ds.eof()) {
            KanbanQueueData queueData = new KanbanQueueData(handle.getCorpNo());
            SpringBean.get(QueueMKPanel.class).appendToLocal(handle, queueData);
        }
        return ds.setOk();
    }

    /**
     * Reads field process_, with the same flow as getTopData.
     */
    @Description("订单进度详情")
    public DataSet getProcess(IHandle handle, DataRow headIn) {
        KanbanConfig.extend(SvrMKPanel.class.getSimpleName(), handle.getCorpNo());

        // 从缓存中获取数据
        String key = MemoryBuffer.buildKey(BufferType.getKanBan, new String[]{
                String.join(".", SvrMKPanel.class.getSimpleName(), handle.getCorpNo()), Utils.intToStr(10)});
        String json;
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.hget(key, "process_");
        }
        DataSet ds = new DataSet().setJson(json);
        if (ds.eof()) {
            KanbanQueueData queueData = new KanbanQueueData(handle.getCorpNo());
            SpringBean.get(QueueMKPanel.class).appendToLocal(handle, queueData);
        }
        return ds.setOk();
    }

    /**
     * Reads field MK_value_, with the same flow as getTopData.
     */
    @Description("生产产值")
    public DataSet getMKValue(IHandle handle, DataRow headIn) {
        KanbanConfig.extend(SvrMKPanel.class.getSimpleName(), handle.getCorpNo());

        // 从缓存中获取数据
        String key = MemoryBuffer.buildKey(BufferType.getKanBan, new String[]{
                String.join(".", SvrMKPanel.class.getSimpleName(), handle.getCorpNo()), Utils.intToStr(10)});
        String json;
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.hget(key, "MK_value_");
        }
        DataSet ds = new DataSet().setJson(json);
        if (ds.eof()) {
            KanbanQueueData queueData = new KanbanQueueData(handle.getCorpNo());
            SpringBean.get(QueueMKPanel.class).appendToLocal(handle, queueData);
        }
        return ds.setOk();
    }

    /**
     * Reads field MK_cus_rank_, with the same flow as getTopData.
     */
    @Description("客户订单数量排名")
    public DataSet getMKCusRank(IHandle handle, DataRow headIn) {
        KanbanConfig.extend(SvrMKPanel.class.getSimpleName(), handle.getCorpNo());

        // 从缓存中获取数据
        String key = MemoryBuffer.buildKey(BufferType.getKanBan, new String[]{
                String.join(".", SvrMKPanel.class.getSimpleName(), handle.getCorpNo()), Utils.intToStr(10)});
        String json;
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.hget(key, "MK_cus_rank_");
        }
        DataSet ds = new DataSet().setJson(json);
        if (ds.eof()) {
            KanbanQueueData queueData = new KanbanQueueData(handle.getCorpNo());
            SpringBean.get(QueueMKPanel.class).appendToLocal(handle, queueData);
        }
        return ds.setOk();
    }
}
