/*
 * Result holder whose constructors chain down to the (methodId, retCode) one, which alone derives
 * ret_msg_; toString serializes the object by reflection.
 */
package com.fenvitix.api;

import com.fenvitix.tools.IT;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A result that the SDK hands back: the method it answers, the SDK's ret code and message, the
 * third party's code and message, and extra JSON. The String argument of the constructors is the
 * third party's message; ret_msg_ starts as the text of the ret code.
 */
public class INTLResult {
    public int method_id_;
    public int ret_code_;
    public String ret_msg_ = "";
    public int third_code_;
    public String third_msg_ = "";
    public String extra_json_ = "";

    /**
     * Leaves the codes at 0 and ret_msg_ empty, since it never calls IT.getRetMsg.
     */
    public INTLResult() {
    }

    public INTLResult(int methodId, int retCode) {
        method_id_ = methodId;
        ret_code_ = retCode;
        ret_msg_ = IT.getRetMsg(retCode);
    }

    public INTLResult(int retCode, int thirdCode, String thirdMsg) {
        // The method id is 0 in this form.
        this(0, retCode, thirdCode, thirdMsg);
    }

    public INTLResult(int methodId, int retCode, int thirdCode, String thirdMsg) {
        // Chaining here derives ret_msg_, e.g. retCode 2 gives "cancel".
        this(methodId, retCode);
        third_code_ = thirdCode;
        third_msg_ = thirdMsg;
    }

    /**
     * Every public field, those of subclasses too, as one JSON object.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        // getFields returns public fields including inherited ones, so a subclass's channel_ or
        // openid_ appear too.
        for (Field field : getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                // A field that cannot be read is dropped silently, and org.json removes a key
                // whose value is null, so null fields are left out.
                json.put(field.getName(), field.get(this));
            } catch (Exception ignored) {
            }
        }
        return json.toString();
    }
}
