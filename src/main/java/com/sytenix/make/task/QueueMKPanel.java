/*
 * Runs the production dashboard cards in turn under the caller's session and writes each card's
 * JSON output as a field of one Redis hash per corp. execute builds the card table, derives the
 * key, uses one Jedis connection for the whole loop and sets the expiry once at the end; nothing
 * is kept between calls.
 */
package com.sytenix.make.task;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AbstractObjectQueue;

import com.sytenix.make.services.SvrCardMKProcess;
import com.sytenix.make.services.SvrCardMKTopData;
import com.sytenix.make.services.SvrCardMKValue;
import com.sytenix.make.services.SvrCardStockData;
import com.sytenix.make.services.SvrCardTMakeMKCusRank;
import com.sytenix.make.services.SvrCardTranMKStatis;
import com.sytenix.make.services.SvrCardTranMKStatus;
import com.sytenix.make.services.SvrMKPanel;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.diteng.common.admin.config.kanban.KanbanQueueData;
import site.diteng.common.admin.services.cache.BufferType;

/**
 * Fills the production kanban that SvrMKPanel reads: each field of the per-corp Redis hash gets
 * the rows of the matching dashboard card. The hash lives ten minutes, after which the next
 * read queues a new fill.
 */
@Component
@Description("生产看板数据汇总")
public class QueueMKPanel extends AbstractObjectQueue<KanbanQueueData> {
    private static final Logger log = LoggerFactory.getLogger(QueueMKPanel.class);
    /**
     * Used twice: as the key part "10" and as the expiry, 10 × 60 = 600 seconds, so changing it
     * moves both.
     */
    private static final int TIMEOUT_MINUTES = 10;

    @Override
    public Class<KanbanQueueData> getClazz() {
        return KanbanQueueData.class;
    }

    @Override
    public boolean execute(IHandle handle, KanbanQueueData entity, MessageProps props) {
        // Field of the hash -> card service that computes it.
        Map<String, Class<? extends CustomEntityService<?, ?, ?, ?>>> cards = new LinkedHashMap<>();
        // LinkedHashMap keeps insertion order, so cards run and are written from top_data_ through
        // MK_cus_rank_; each key string is stored verbatim as the hash field name.
        cards.put("top_data_", SvrCardMKTopData.class);
        cards.put("MK_Status_", SvrCardTranMKStatus.class);
        cards.put("MK_Statis_", SvrCardTranMKStatis.class);
        cards.put("stock_data_", SvrCardStockData.class);
        cards.put("process_", SvrCardMKProcess.class);
        cards.put("MK_value_", SvrCardMKValue.class);
        cards.put("MK_cus_rank_", SvrCardTMakeMKCusRank.class);

        // The parts are the reader's simple class name joined to the corp number, e.g.
        // "SvrMKPanel.C001", then the timeout as text, so each corp gets its own hash.
        String key = MemoryBuffer.buildKey(BufferType.getKanBan, new String[] {
                String.join(".", SvrMKPanel.class.getSimpleName(), handle.getCorpNo()),
                Utils.intToStr(TIMEOUT_MINUTES) });
        try (Jedis redis = JedisFactory.getJedis()) {
            for (var card : cards.entrySet()) {
                DataSet dataOut;
                try {
                    dataOut = SpringBean.get(card.getValue()).execute(handle, new DataSet());
                } catch (Exception e) {
                    // One failing card leaves its field empty; the others are still filled.
                    log.error("{} {}", card.getValue().getSimpleName(), e.getMessage(), e);
                    continue;
                }
                // A card that reports failure without throwing is skipped with no log entry; since
                // hset is not called, any value the hash already held for that field stays.
                if (dataOut.isFail())
                    continue;
                redis.hset(key, card.getKey(), dataOut.json());
            }
            // Runs after the loop, so the ten minutes count from the end of this fill rather than
            // from the first write.
            redis.expire(key, TIMEOUT_MINUTES * 60);
        }
        // Returns true whatever the cards did; only an exception from Redis itself leaves the
        // method without a result.
        return true;
    }
}
