/*
 * Contract for forwarding an analytics event, given its category and action.
 */
package com.tallenex.tarikkhooneh.callback;

public interface AnalyticEventCallBack {

     void sendEvent(String category, String action);
}
