/*
 * Holds a fixed map of translated status texts keyed "-1", "0" and "1", plus a separate map of
 * fields that add fills and getJSON serializes with Jackson.
 */
package com.sytenix.make.utils;

import cn.cerc.db.core.Lang;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

public class StatusMessage {

    private Map<String, Object> status = new HashMap<>();
    private Map<String, Object> meg = new HashMap<>();

    public StatusMessage() {
        status.put("-1", Lang.as("成功作废单据！"));
        status.put("0", Lang.as("成功撤销单据！"));
        status.put("1", Lang.as("成功生效单据！"));
    }

    public Map<String, Object> getStatus() {
        return status;
    }

    /**
     * Adding the same key again replaces the earlier value.
     */
    public void add(String filed, Object value) {
        meg.put(filed, value);
    }

    /**
     * Only the added fields are serialized, not the status texts; an empty map gives "{}".
     */
    public String getJSON() throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.writeValueAsString(meg);
    }
}
