/* Stand-in for the kd.bos host platform: unit conversions, from the store's bd_measureunitconv records. */
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /** 1/1 for the same unit, else the material's conversion record from srcunit to desunit, else null. */
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        if (srcUnitId != null && srcUnitId.equals(desUnitId)) {
            DynamicObject same = new DynamicObject(new DynamicObjectType("bd_measureunitconv"));
            same.set("numerator", BigDecimal.ONE);
            same.set("denominator", BigDecimal.ONE);
            return same;
        }
        QFilter filter = new QFilter("material", "=", materialId).and(new QFilter("srcunit", "=", srcUnitId))
            .and(new QFilter("desunit", "=", desUnitId));
        List<DynamicObject> found = Store.current().load("bd_measureunitconv", filter.toArray());
        return found.isEmpty() ? null : found.get(0);
    }
}
