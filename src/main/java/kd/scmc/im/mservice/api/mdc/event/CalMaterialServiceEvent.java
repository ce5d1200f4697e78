/*
 * Parses the JSON source of a business event into the protected fields, turning the order and
 * entry id arrays into string sets. Each handleEvent call replaces both sets and every option
 * string with the new event's values.
 */
package kd.scmc.im.mservice.api.mdc.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Set;

import kd.bos.bec.model.KDBizEvent;

/**
 * 齐套计算事件服务：从事件源JSON解析工单、工单分录及计算参数。
 */
public class CalMaterialServiceEvent {
    /** 工单id */
    protected Set<String> manuidSet = new HashSet<>(20);
    /** 工单分录id */
    protected Set<String> manuEntryidSet = new HashSet<>(20);
    protected String modetype;
    protected String iscloseorder;
    protected String isautoflag;
    protected String isautocal;
    protected String operate;
    protected String pageId;

    /** 解析事件参数，返回事件id；未传工单类型时为空(按生产工单处理) */
    public Object handleEvent(KDBizEvent e) {
        JSONObject source = JSON.parseObject(e.getSource());
        manuidSet = toSet(source.getJSONArray("orderids"));
        manuEntryidSet = toSet(source.getJSONArray("orderentryids"));
        modetype = String.valueOf(source.getOrDefault("modetype", ""));
        // Keys absent from the source leave these fields null, while modetype falls back to the
        // empty string.
        iscloseorder = source.getString("iscloseorder");
        isautoflag = source.getString("isautoflag");
        isautocal = source.getString("isautocal");
        operate = source.getString("operate");
        pageId = source.getString("pageId");
        return e.getEventId();
    }

    /**
     * A missing array gives an empty set. Each id is stored as its String.valueOf form, so the
     * number 1001 and the string "1001" become one entry.
     */
    private static Set<String> toSet(Iterable<Object> ids) {
        Set<String> set = new HashSet<>(20);
        if (ids != null) {
            ids.forEach(id -> set.add(String.valueOf(id)));
        }
        return set;
    }
}
