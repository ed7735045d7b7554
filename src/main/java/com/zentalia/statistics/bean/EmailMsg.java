/*
 * Gson target for an email request: a list of name/value pairs, read only through getters.
 */
package com.zentalia.statistics.bean;

import java.util.List;

/**
 * The caller's EMAIL_MSG, {"parameter":[{"name":"content|subject|recipients","value":"..."}]}, read by
 * Gson.
 */
public class EmailMsg {
    /**
     * Null when the JSON has no parameter array, since Gson fills fields by name.
     */
    private List<ParameterBean> parameter;

    public List<ParameterBean> getParameter() {
        return parameter;
    }

    public static class ParameterBean {
        private String name;
        private String value;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
