/*
 * Declares the service contract over the Flowable engine: deploying BPMN XML, starting process
 * instances, finding and completing tasks, reading task-local and historic data, and loading BPMN
 * models. Start and complete operations come in overloads that take no variables, a Map, or one
 * Object. Only getDTProcessInstance and getDTTask return the project's extended entity types.
 */
package com.midanor.flowbase.service;

import com.midanor.flowbase.model.engine.DTProcessInstance;
import com.midanor.flowbase.model.engine.DTTaskEntityImpl;

import java.util.List;
import java.util.Map;

import org.flowable.bpmn.model.FlowElement;
import org.flowable.engine.history.HistoricActivityInstance;
import org.flowable.engine.history.HistoricProcessInstance;
import org.flowable.engine.history.HistoricTaskInstance;
import org.flowable.engine.history.HistoricVariableInstance;
import org.flowable.engine.repository.ProcessDefinition;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.engine.task.Task;

public interface ProcessManageService {

    /**
     * Takes a directory path, whereas deployProcessByProcessXmlPath takes the path of a single XML
     * file.
     */
    void deployAllProcesses(String processXmlDir);

    void deployProcessByProcessXmlPath(String processXmlPath);

    ProcessInstance startProcessByProcessId(String processId);

    /**
     * The raw Map type lets callers pass maps with any key and value types without a compile-time
     * check.
     */
    ProcessInstance startProcessByProcessId(String processId, Map variables);

    ProcessInstance startProcessByProcessId(String processId, Object variable);

    ProcessInstance getProcessInstance(String processInstanceId);

    HistoricProcessInstance getHistoricProcessInstance(String processInstanceId);

    /**
     * Finds the parsed BPMN process by the unique definition id; the overload below finds it by
     * key instead, which several definition versions can share.
     */
    org.flowable.bpmn.model.Process getProcessByProcessDefinitionId(String processDefinitionId);

    org.flowable.bpmn.model.Process getProcessByProcessDefinitionKey(String processDefinitionKey);

    List<Task> getCurrentTasks(String groupName);

    void completeTask(String taskId, Object variable);

    void completeTask(String taskId, Map variables);

    void completeTask(String taskId);

    /**
     * The overload below sets a value without a variable name.
     */
    void setTaskLocalVariable(String taskId, String variableName, Object value);

    void setTaskLocalVariable(String taskId, Object value);

    Object getTaskLocalVariable(String taskId, String variableName);

    /**
     * Takes both the definition id and an already parsed Process, together with the task
     * definition key of the element to inspect.
     */
    Map<String, String> getTaskFieldInfo(String processDefinitionId, org.flowable.bpmn.model.Process process, String taskDefinitionKey);

    List<HistoricTaskInstance> getProcessHistoryTaskInstanceInfo(String processInstanceId);

    List<HistoricActivityInstance> getProcessHistoricActivityInstanceInfo(String processInstanceId);

    List<HistoricVariableInstance> getProcessHistoricVariableInstanceInfo(String processInstanceId);

    /**
     * The three getDTProcess methods find a process by definition key, by process instance id or
     * by definition id.
     */
    org.flowable.bpmn.model.Process getDTProcessByProcessDefinitionKey(String processDefinitionKey);

    org.flowable.bpmn.model.Process getDTProcess(String processInstanceId);


    org.flowable.bpmn.model.Process getDTProcessByProcessDefineId(String processDefinitionId);

    List<Task> getDTCurrentTasks(String groupName);

    /**
     * Narrows the group's tasks to a single task definition id.
     */
    List<Task> getDTCurrentTasks(String groupName, String taskDefineId);

    List<Task> getDTCurrentTasksByProcessInstanceId(String processInstanceId);

    List<Task> getDTCurrentTasksByTaskDefineId(String taskDefineId);

    List<Task> getAllDTCurrentTasks();

    /**
     * Returns tasks across all groups, limited to the given process definition key.
     */
    List<Task> getAllDTCurrentTasksByProcessDefineKey(String processDefineKey);

    /**
     * 查询当前流程信息
     */
    DTProcessInstance getDTProcessInstance(String processInstanceId, String groupName);

    /**
     * Returns a boxed Boolean rather than a primitive, so callers that unbox it should allow for
     * null.
     */
    Boolean decideProcessIsEnd(String processInstanceId);

    /**
     * Returns a definition id built from a definition key, which can then be passed to the methods
     * that take processDefinitionId.
     */
    String generateProcessDefinitionIdByKey(String processDefinitionKey);

    FlowElement getFlowElement(String processDefinitionId, String elementId);

    ProcessDefinition getProcessDefinitionByTaskId(String taskId);

    DTTaskEntityImpl getDTTask(String taskId);


}
