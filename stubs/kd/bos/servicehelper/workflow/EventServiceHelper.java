/* Stand-in for the kd.bos host platform: publishing a business event records it in the store and logs it. */
package kd.bos.servicehelper.workflow;

import kd.bos.host.Store;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EventServiceHelper {
    private static final Log logger = LogFactory.getLog(EventServiceHelper.class);

    public static void triggerEventSubscribe(String eventNumber, String source) {
        Store.current().publish(eventNumber, source);
        logger.info("event {} published: {}", eventNumber, source);
    }
}
