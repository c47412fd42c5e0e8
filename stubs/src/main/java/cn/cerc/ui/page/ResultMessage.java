// Stand-in for the framework's JSON reply of script calls: {"result":..,"message":..,"data":..}.
package cn.cerc.ui.page;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ResultMessage {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private boolean result;
    private String message;
    private Object data;

    public ResultMessage() {
    }

    public ResultMessage(boolean result, String message) {
        this.result = result;
        this.message = message;
    }

    public boolean getResult() {
        return result;
    }

    public boolean isResult() {
        return result;
    }

    public ResultMessage setResult(boolean result) {
        this.result = result;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public ResultMessage setMessage(String message) {
        this.message = message;
        return this;
    }

    public Object getData() {
        return data;
    }

    public ResultMessage setData(Object data) {
        this.data = data;
        return this;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("result", result);
        map.put("message", message);
        if (data != null)
            map.put("data", data);
        return map;
    }

    @Override
    public String toString() {
        try {
            return MAPPER.writeValueAsString(toMap());
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }
}
