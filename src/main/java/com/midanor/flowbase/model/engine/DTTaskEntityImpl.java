/*
 * Runtime Flowable task entity that also carries its BPMN FlowElement;
 * ProcessManageService.getDTTask returns this type.
 */
package com.midanor.flowbase.model.engine;

import org.flowable.bpmn.model.FlowElement;
import org.flowable.engine.impl.persistence.entity.TaskEntityImpl;

public class DTTaskEntityImpl extends TaskEntityImpl {
    private FlowElement flowElement;

    public FlowElement getFlowElement() {
        return flowElement;
    }

    public void setFlowElement(FlowElement flowElement) {
        this.flowElement = flowElement;
    }
}
