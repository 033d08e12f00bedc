/*
 * Flowable user task extended with a string-to-string field map, which stays null until set and is
 * returned as stored.
 */
package com.midanor.flowbase.model.bpmn;

import java.util.Map;

import org.flowable.bpmn.model.UserTask;

public class DTUserTask extends UserTask {
    private Map<String, String> fieldsMap; /*节点的 flowable:field 名称与值*/

    public Map<String, String> getFieldsMap() {
        return fieldsMap;
    }

    public void setFieldsMap(Map<String, String> fieldsMap) {
        this.fieldsMap = fieldsMap;
    }
}
