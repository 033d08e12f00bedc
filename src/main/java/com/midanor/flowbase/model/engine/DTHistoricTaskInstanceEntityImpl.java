/*
 * Flowable's historic task entity widened to carry three extra values: a task variable payload,
 * the user name and the BPMN element of the task. It has no logic beyond getters and setters.
 */
package com.midanor.flowbase.model.engine;

import org.flowable.bpmn.model.FlowElement;
import org.flowable.engine.impl.persistence.entity.HistoricTaskInstanceEntityImpl;

public class DTHistoricTaskInstanceEntityImpl extends HistoricTaskInstanceEntityImpl {

    private Object taskVariableInfo;

    private String doUserName;
    /**
     * Has package-private access, unlike the other two fields, so classes in this package can set
     * it directly.
     */
    FlowElement flowElement;

    public FlowElement getFlowElement() {
        return flowElement;
    }

    public void setFlowElement(FlowElement flowElement) {
        this.flowElement = flowElement;
    }

    public Object getTaskVariableInfo() {
        return taskVariableInfo;
    }

    public void setTaskVariableInfo(Object taskVariableInfo) {
        this.taskVariableInfo = taskVariableInfo;
    }

    public String getDoUserName() {
        return doUserName;
    }

    public void setDoUserName(String doUserName) {
        this.doUserName = doUserName;
    }
}
