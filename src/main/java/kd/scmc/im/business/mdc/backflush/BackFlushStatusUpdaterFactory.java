/*
 * Maps each supported source bill entity to a status updater. All three register the same updater
 * class against the production work order and differ only in the entry collection that holds
 * orderentryid. The map is filled once at class load and only read afterwards.
 */
package kd.scmc.im.business.mdc.backflush;

import java.util.HashMap;
import java.util.Map;

/**
 * 倒冲状态更新器：完工入库单、完工汇报单、工序汇报单(生产工单)。
 */
public class BackFlushStatusUpdaterFactory {
    private static final Map<String, AbstractBackFlushStatusUpdater> UPDATERS = new HashMap<>(4);

    static {
        UPDATERS.put("im_mdc_mftmanuinbill", new MftOrderBackFlushStatusUpdater("im_mdc_mftmanuinbill", "billentry"));
        UPDATERS.put("pom_mftorderreport", new MftOrderBackFlushStatusUpdater("pom_mftorderreport", "sumentry"));
        UPDATERS.put("sfc_processreportbill", new MftOrderBackFlushStatusUpdater("sfc_processreportbill", "sumentry"));
    }

    public static boolean isSupported(String entityName) {
        return UPDATERS.containsKey(entityName);
    }

    public static AbstractBackFlushStatusUpdater getUpdater(String entityName) {
        // Returns null for an unsupported entity; check isSupported first to avoid that null.
        return UPDATERS.get(entityName);
    }

    /** 来源于生产工单(pom_mftorder)的单据 */
    static class MftOrderBackFlushStatusUpdater extends AbstractBackFlushStatusUpdater {
        private final String entityName;
        private final String entryName;

        MftOrderBackFlushStatusUpdater(String entityName, String entryName) {
            this.entityName = entityName;
            this.entryName = entryName;
        }

        @Override
        protected String getEntityName() {
            return entityName;
        }

        @Override
        protected String getEntryName() {
            return entryName;
        }

        @Override
        protected String getOrderEntityName() {
            // This value is fixed for every instance, whatever source entity it was built for.
            return "pom_mftorder";
        }
    }
}
