/*
 * Flowable historic process instance record widened into a holder that also carries the parsed
 * BPMN process, the historic task list, the process variable and the current task. This is the
 * type that ProcessManageService.getDTProcessInstance returns. The class only stores what callers
 * set and derives nothing from the inherited record.
 */
package com.midanor.flowbase.model.engine;

import java.util.List;

import org.flowable.engine.history.HistoricTaskInstance;
import org.flowable.engine.impl.persistence.entity.HistoricProcessInstanceEntityImpl;
import org.flowable.engine.task.Task;

public class DTProcessInstance extends HistoricProcessInstanceEntityImpl {

    private org.flowable.bpmn.model.Process process; /*流程定义对象*/
    private List<HistoricTaskInstance> historicTaskInstanceList; /*所有的节点*/
    private Object processVariable; /*流程变量*/
    private Task currentTask;  /*当前节点*/


    public org.flowable.bpmn.model.Process getProcess() {
        return process;
    }

    public void setProcess(org.flowable.bpmn.model.Process process) {
        this.process = process;
    }

    public List<HistoricTaskInstance> getHistoricTaskInstanceList() {
        return historicTaskInstanceList;
    }

    public void setHistoricTaskInstanceList(List<HistoricTaskInstance> historicTaskInstanceList) {
        this.historicTaskInstanceList = historicTaskInstanceList;
    }

    public Object getProcessVariable() {
        return processVariable;
    }

    public void setProcessVariable(Object processVariable) {
        this.processVariable = processVariable;
    }

    public Task getCurrentTask() {
        return currentTask;
    }

    public void setCurrentTask(Task currentTask) {
        this.currentTask = currentTask;
    }
}
