/*
 * Stand-in for the kd.bos host platform: form and organisation parameters, answered from the data file's
 * "parameters" section: {"form": {formId: {key: value}}, "org": {orgId: {formId: {key: value}}}}.
 */
package kd.bos.servicehelper.parameter;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.host.Store;

public class ParamServiceHelper {
    /** The parameters of a form; empty when none is set. */
    public static Map<String, Object> loadFormParameter(String formId) {
        JSONObject form = Store.current().config("parameters").getJSONObject("form");
        JSONObject values = form == null ? null : form.getJSONObject(formId);
        return values == null ? new HashMap<>() : new HashMap<>(values);
    }

    /** The parameters an organisation sets for a form or entity; empty when none is set. */
    public static Map<String, Object> loadOrgParameter(long orgId, String formId) {
        JSONObject org = Store.current().config("parameters").getJSONObject("org");
        JSONObject ofOrg = org == null ? null : org.getJSONObject(String.valueOf(orgId));
        JSONObject values = ofOrg == null ? null : ofOrg.getJSONObject(formId);
        return values == null ? new HashMap<>() : new HashMap<>(values);
    }
}
