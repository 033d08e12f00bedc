/*
 * Wraps the Flowable engine services to deploy BPMN files from the classpath, start process
 * instances, complete tasks and read runtime and history data. Its "DT" methods return enriched
 * views: a process model in which each user task is replaced by a DTUserTask carrying the
 * name/value pairs read from the task's "field" extension elements, and task or history entries
 * copied into DT entity types that point at their matching flow element. Most lookups go from a
 * task or process instance id to its definition id, then to the deployed BpmnModel, then to the
 * first process in that model. The methods that swap elements in a model work on a copy made by
 * copyProcess, so the engine's own model objects keep their original elements. Empty query results
 * are mostly turned into null rather than returned as empty lists.
 */
package com.midanor.flowbase.service;

import com.midanor.flowbase.constant.FlowConstant;
import com.midanor.flowbase.exception.FlowException;
import com.midanor.flowbase.model.bpmn.DTUserTask;
import com.midanor.flowbase.model.engine.DTHistoricTaskInstanceEntityImpl;
import com.midanor.flowbase.model.engine.DTProcessInstance;
import com.midanor.flowbase.model.engine.DTTaskEntityImpl;
import com.midanor.flowbase.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.ExtensionAttribute;
import org.flowable.bpmn.model.ExtensionElement;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.UserTask;
import org.flowable.engine.HistoryService;
import org.flowable.engine.ManagementService;
import org.flowable.engine.ProcessEngine;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.engine.history.HistoricActivityInstance;
import org.flowable.engine.history.HistoricActivityInstanceQuery;
import org.flowable.engine.history.HistoricProcessInstance;
import org.flowable.engine.history.HistoricTaskInstance;
import org.flowable.engine.history.HistoricTaskInstanceQuery;
import org.flowable.engine.history.HistoricVariableInstance;
import org.flowable.engine.impl.RepositoryServiceImpl;
import org.flowable.engine.impl.persistence.entity.TaskEntity;
import org.flowable.engine.repository.DeploymentBuilder;
import org.flowable.engine.repository.ProcessDefinition;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.engine.task.Task;
import org.flowable.engine.task.TaskQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Service;
import org.springframework.util.FileCopyUtils;

/**
 * Registered as the Spring bean "processManageService"; the injected fields are the Flowable
 * services it delegates to, and it keeps no state of its own between calls.
 */
@Service("processManageService")
public class ProcessManageServiceImpl implements ProcessManageService {
    private static final Logger log = LoggerFactory.getLogger(ProcessManageServiceImpl.class);
    @Autowired
    ProcessEngine processEngine;
    @Autowired
    RepositoryService repositoryService;
    @Autowired
    RuntimeService runtimeService;
    @Autowired
    ManagementService managementService;
    @Autowired
    TaskService taskService;
    @Autowired
    HistoryService historyService;

    /**
     * Collects the .xml files found directly in the given classpath folder into a single
     * deployment, each resource named by its file name.
     */
    @Override
    public void deployAllProcesses(String processXmlPathDir) {
        log.info("begin deploy all process ......");
        DeploymentBuilder deploymentBuilder = repositoryService.createDeployment();
        try {
            for (Resource resource : new PathMatchingResourcePatternResolver().getResources("classpath:/" + processXmlPathDir + "/*.xml")) {
                deploymentBuilder.addBytes(resource.getFilename(), FileCopyUtils.copyToByteArray(resource.getInputStream()));
            }
        } catch (IOException e) {
            throw new FlowException(e);
        }
        // Deploy runs only after every file was read, so an IOException while reading any file is
        // wrapped in FlowException and nothing is deployed.
        deploymentBuilder.deploy();
        log.info("end deploy all process ......");
    }

    /**
     * The path is a classpath resource name, and that single file becomes its own deployment.
     */
    @Override
    public void deployProcessByProcessXmlPath(String processDefineXmlPath) {
        log.info("begin deploy one process:" + processDefineXmlPath + "......");
        repositoryService.createDeployment().addClasspathResource(processDefineXmlPath).deploy();
        log.info("end deploy one process:" + processDefineXmlPath + "......");
    }

    /**
     * Starts the latest deployed version of the definition whose key is processId, with no start
     * variables.
     */
    @Override
    public ProcessInstance startProcessByProcessId(String processId) {
        log.info("begin start one process " + processId + "......");
        ProcessInstance processInstance = runtimeService.startProcessInstanceByKey(processId);
        log.info("end start one process " + processId + "......");
        return processInstance;
    }

    /**
     * The map entries become process variables of the new instance.
     */
    @Override
    public ProcessInstance startProcessByProcessId(String processDefinitionKey, Map  startDataMap) {
        log.info("begin start one process " + processDefinitionKey + "......");
        ProcessInstance processInstance = runtimeService.startProcessInstanceByKey(processDefinitionKey,startDataMap);
        log.info("end start one process " + processDefinitionKey + "......");
        return processInstance;
    }

    /**
     * Wraps one object as the only start variable under FlowConstant.MAP_DEFAULT_KEY, so the
     * process reads the whole object under that one name rather than as separate variables.
     */
    @Override
    public ProcessInstance startProcessByProcessId(String processDefinitionKey, Object dataObj) {
        log.info("begin start one process " + processDefinitionKey + "......");
        Map paramMap = new HashMap();
        paramMap.put(FlowConstant.MAP_DEFAULT_KEY,dataObj);
        ProcessInstance processInstance = runtimeService.startProcessInstanceByKey(processDefinitionKey,paramMap);
        log.info("end start one process " + processDefinitionKey + "......");
        return processInstance;
    }

    /**
     * The runtime query knows only running instances, so this returns null once an instance has
     * ended or for an unknown id; getProcessDefinitionKey, getProcessDefintionId and
     * decideProcessIsEnd rely on that null.
     */
    @Override
    public ProcessInstance getProcessInstance(String processInstanceId) {
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery()
                .processInstanceId(processInstanceId).singleResult();
        return processInstance;
    }

    /**
     * History holds both running and ended instances, which is why the id lookups below fall back
     * to it.
     */
    @Override
    public HistoricProcessInstance getHistoricProcessInstance(String processInstanceId) {
        HistoricProcessInstance historicProcessInstance = historyService.createHistoricProcessInstanceQuery()
                .processInstanceId(processInstanceId).singleResult();
        return historicProcessInstance;
    }

    /**
     * Only the first process of the deployed model is used; a model with no processes gives null.
     */
    @Override
    public org.flowable.bpmn.model.Process getProcessByProcessDefinitionId(String processDefinitionId) {
        org.flowable.bpmn.model.Process process = null;
        BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefinitionId);
        List<org.flowable.bpmn.model.Process> processList = bpmnModel.getProcesses();
        if (processList != null && processList.size() > 0) {
            process = processList.get(0);
        }
        return process;
    }

    /**
     * Takes the newest version of the key, which can differ from the version an older running
     * instance was started from; an unknown key gives null.
     */
    @Override
    public org.flowable.bpmn.model.Process getProcessByProcessDefinitionKey(String processId) {
        org.flowable.bpmn.model.Process process = null;
        ProcessDefinition processDefinition = repositoryService.createProcessDefinitionQuery().processDefinitionKey(processId).latestVersion().singleResult();
        if (processDefinition != null) {
            String processDefinitionId = processDefinition.getId();
            process = getProcessByProcessDefinitionId(processDefinitionId);
        }
        return process;
    }

    /**
     * The same name is matched both as a candidate group and as an assignee. Candidate tasks come
     * first, then assigned ones; a task found by both queries is added twice, and the result is
     * null when both queries return nothing.
     */
    @Override
    public List<Task> getCurrentTasks(String groupName) {
        List<Task> rsltTasks = null;
        List<Task> candidateTasks = taskService.createTaskQuery().taskCandidateGroup(groupName).list();
        List<Task> assigneeTasks = taskService.createTaskQuery().taskAssignee(groupName).list();
        // This guard is what makes the result null instead of an empty list when neither query
        // finds a task.
        if ((candidateTasks != null && candidateTasks.size() > 0) || (assigneeTasks != null && assigneeTasks.size() > 0)) {
            rsltTasks = new ArrayList<>();
            if (candidateTasks != null && candidateTasks.size() > 0) {
                for (Task task : candidateTasks) {
                    rsltTasks.add(task);
                }
            }
            if (assigneeTasks != null && assigneeTasks.size() > 0) {
                for (Task task : assigneeTasks) {
                    rsltTasks.add(task);
                }
            }
        }
        return rsltTasks;
    }

    @Override
    public void completeTask(String taskId) {
        taskService.complete(taskId);
    }

    /**
     * Stores dataObj under FlowConstant.VARIABLE_DEFAULT_NAME before completing, because once
     * complete runs the task no longer exists to take variables.
     */
    @Override
    public void completeTask(String taskId, Object dataObj) {
        setTaskLocalVariable(taskId,dataObj);
        taskService.complete(taskId);
    }

    /**
     * The map is handed to the engine together with the completion instead of being set on the
     * task first.
     */
    @Override
    public void completeTask(String taskId, Map taskDataMap) {
        taskService.complete(taskId,taskDataMap);
    }

    /**
     * The value is written twice: setVariable puts it where the rest of the process can read it,
     * and setVariableLocal keeps a copy on the task itself so getTaskLocalVariable finds it by the
     * same name.
     */
    @Override
    public void setTaskLocalVariable(String taskId, String variableName, Object obj) {
        taskService.setVariable(taskId,variableName, obj);
        taskService.setVariableLocal(taskId,variableName, obj);
    }

    @Override
    public void setTaskLocalVariable(String taskId, Object obj) {

        // Same double write as above, under the fixed name FlowConstant.VARIABLE_DEFAULT_NAME.
        taskService.setVariable(taskId,FlowConstant.VARIABLE_DEFAULT_NAME, obj);
        taskService.setVariableLocal(taskId,FlowConstant.VARIABLE_DEFAULT_NAME, obj);
    }

    /**
     * The task must still be active; for an unknown or completed id the query returns null and
     * reading its execution id throws NullPointerException.
     */
    public String getExecutionIdByTaskId(String taskId) {
        String executionId = null;
        Task task = taskService.createTaskQuery().taskId(taskId).singleResult();
        executionId = task.getExecutionId();
        return executionId;
    }

    /**
     * Reads only variables stored on the task itself, such as those written by
     * setTaskLocalVariable, and returns null when none has that key.
     */
    @Override
    public Object getTaskLocalVariable(String taskId, String key) {
        Object obj = taskService.getVariableLocal(taskId, key);
        return obj;
    }

    /**
     * Returns null when process is null and an empty map when the task has no "field" extensions.
     * Each field element gives one entry: its "name" attribute is the key and the text of its
     * first "string" child the value, so a field named approver whose string text is x becomes
     * approver -> x. A later field with the same name replaces the earlier value. The element is
     * cast to UserTask, so a key naming another element type throws ClassCastException.
     */
    @Override
    public Map<String,String> getTaskFieldInfo(String processDefinitionId, org.flowable.bpmn.model.Process process, String taskDefinitionKey) {
        Map<String,String> fieldsMap = null;
        if (process != null) {
            fieldsMap  = new HashMap<>();
            FlowElement flowElement = process.getFlowElement(taskDefinitionKey);
            UserTask userTask = (UserTask) flowElement;
            Map<String, List<ExtensionElement>> extensionElements = userTask.getExtensionElements();
            List<ExtensionElement> fieldList = extensionElements.get("field");
            if(fieldList != null && fieldList.size() > 0) {
                for (int index = 0; index < fieldList.size(); index ++) {
                    ExtensionElement extensionElement = fieldList.get(index);
                    // A field without a "string" child or without a "name" attribute makes these
                    // chained lookups throw.
                    String value = extensionElement.getChildElements().get("string").get(0).getElementText();
                    String key = extensionElement.getAttributes().get("name").get(0).getValue();
                    fieldsMap.put(key,value);
                }
            }
        }
        return fieldsMap;
    }

    /**
     * Covers both finished and still open tasks of the instance, ordered oldest start time first.
     */
    @Override
    public List<HistoricTaskInstance> getProcessHistoryTaskInstanceInfo(String processInstanceId) {
        List<HistoricTaskInstance> hisTaskList = null;
        List<String> idList = new ArrayList<>();
        idList.add(processInstanceId);

        hisTaskList = historyService.createHistoricTaskInstanceQuery().processInstanceIdIn(idList)
                .orderByHistoricTaskInstanceStartTime().asc().list();
        return hisTaskList;
    }

    /**
     * Lists every activity instance the engine recorded for this process instance, in start order.
     */
    @Override
    public List<HistoricActivityInstance> getProcessHistoricActivityInstanceInfo(String processInstanceId) {
        List<HistoricActivityInstance> historicActivityInstanceList = historyService.createHistoricActivityInstanceQuery().processInstanceId(processInstanceId)
                .orderByHistoricActivityInstanceStartTime().asc().list();
        return historicActivityInstanceList;
    }

    /**
     * Includes task-local variables, which getDTProcessInstance matches to historic tasks by their
     * task id.
     */
    @Override
    public List<HistoricVariableInstance> getProcessHistoricVariableInstanceInfo(String processInstanceId) {
        List<HistoricVariableInstance> historicVariableInstanceList = historyService.createHistoricVariableInstanceQuery().processInstanceId(processInstanceId).list();
        return historicVariableInstanceList;
    }


    /**
     * Works on a copy of the latest version's model. The loop walks a separate snapshot list, so
     * removing and adding elements in the process does not disturb the iteration.
     */
    @Override
    public org.flowable.bpmn.model.Process getDTProcessByProcessDefinitionKey(String processDefinitionKey) {
        org.flowable.bpmn.model.Process process = getProcessByProcessDefinitionKey(processDefinitionKey);
        if (process != null) {
            process = copyProcess(process);
            List<FlowElement> flowElementList = new ArrayList<>(process.getFlowElements());
            if (flowElementList != null && flowElementList.size() > 0) {
                for (int index = 0; index < flowElementList.size(); index ++) {
                    FlowElement flowElement = flowElementList.get(index);
                    if (flowElement instanceof UserTask) {
                        // process.getId() is the BPMN process id, which Flowable uses as the
                        // definition key, so this resolves to the id of the latest deployed
                        // version.
                        String processDefinitionId = generateProcessDefinitionIdByKey(process.getId());
                        DTUserTask dtUserTask = generateDTUserTask(processDefinitionId,process,
                                (UserTask) flowElement,flowElementList);

                        String flowElementId = flowElement.getId();
                        // The element list and the id map are updated separately; both must be
                        // changed so that iterating the elements and getFlowElement by id both
                        // yield the DTUserTask.
                        process.removeFlowElement(flowElementId);
                        process.addFlowElement(dtUserTask);

                        process.removeFlowElementFromMap(flowElementId);
                        process.addFlowElementToMap(dtUserTask);
                    }
                }
            }
        }
        return process;
    }

    /**
     * Resolves the definition the instance actually runs, whether active or ended, and builds a
     * copy of its first process in which every user task becomes a DTUserTask. Field info
     * therefore comes from that definition version, not from the latest one.
     */
    @Override
    public org.flowable.bpmn.model.Process getDTProcess(String processInstanceId) {
        String processDefintionId = getProcessDefintionId(processInstanceId);
        ProcessDefinition processDefinition = repositoryService.
                createProcessDefinitionQuery().
                processDefinitionId(processDefintionId).
                singleResult();
        log.info("get process info begin ....");
        // A definition id that matches nothing leaves processDefinition null and this call throws
        // NullPointerException.
        BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefinition.getId());
        org.flowable.bpmn.model.Process process = null;
        List<org.flowable.bpmn.model.Process> processList = bpmnModel.getProcesses();
        if (processList != null && processList.size() > 0) {
            process = copyProcess(processList.get(0));
        }
        log.info("get process info end ....");
        log.info("getDTProcessByProcessDefinitionKey begin...");
        if (process != null) {
            Map<String, FlowElement> dtFlowElementMap = null;
            Map<String, FlowElement> flowElementMap = process.getFlowElementMap();
            if (flowElementMap != null) {
                dtFlowElementMap = new HashMap<>();
                // The loop reads the old map's keys while only the element list is changed, and
                // the new map is filled separately, so iteration stays valid.
                for (String key : flowElementMap.keySet()) {
                    FlowElement flowElement = flowElementMap.get(key);
                    if (flowElement instanceof UserTask) {
                        String processDefinitionId = processDefinition.getId();
                        DTUserTask dtUserTask = generateDTUserTask(processDefinitionId, process,
                                (UserTask) flowElement, null);
                        process.getFlowElements().remove(flowElement);
                        process.getFlowElements().add(dtUserTask);
                        dtFlowElementMap.put(key, dtUserTask);
                    } else {
                        dtFlowElementMap.put(key, flowElement);
                    }
                }
                // Installing the new map makes lookups by id return the DTUserTask instead of the
                // engine's UserTask.
                process.setFlowElementMap(dtFlowElementMap);
            }
        }
        log.info("getDTProcessByProcessDefinitionKey end...");
        return process;
    }


    /**
     * Same construction as getDTProcess, but starting from a definition id, so no process instance
     * is needed.
     */
    @Override
    public org.flowable.bpmn.model.Process getDTProcessByProcessDefineId(String processDefintionId) {
        ProcessDefinition processDefinition = repositoryService.
                createProcessDefinitionQuery().
                processDefinitionId(processDefintionId).
                singleResult();
        log.info("get process info begin ....");
        BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefinition.getId());
        org.flowable.bpmn.model.Process process = null;
        List<org.flowable.bpmn.model.Process> processList = bpmnModel.getProcesses();
        if (processList != null && processList.size() > 0) {
            process = copyProcess(processList.get(0));
        }
        log.info("get process info end ....");
        log.info("getDTProcessByProcessDefinitionKey begin...");
        if (process != null) {
            Map<String, FlowElement> dtFlowElementMap = null;
            Map<String, FlowElement> flowElementMap = process.getFlowElementMap();
            if (flowElementMap != null) {
                dtFlowElementMap = new HashMap<>();
                for (String key : flowElementMap.keySet()) {
                    FlowElement flowElement = flowElementMap.get(key);
                    if (flowElement instanceof UserTask) {
                        String processDefinitionId = processDefinition.getId();
                        DTUserTask dtUserTask = generateDTUserTask(processDefinitionId,
                                                                    process,
                                                                   (UserTask) flowElement,
                                                                    null);
                        process.getFlowElements().remove(flowElement);
                        process.getFlowElements().add(dtUserTask);
                        dtFlowElementMap.put(key, dtUserTask);
                    } else {
                        dtFlowElementMap.put(key, flowElement);
                    }
                }
                process.setFlowElementMap(dtFlowElementMap);
            }
        }
        log.info("getDTProcessByProcessDefinitionKey end...");
        return process;
    }

    /** a copy of the engine's cached process, whose elements the DT views may swap without changing the model that the engine runs */
    private org.flowable.bpmn.model.Process copyProcess(org.flowable.bpmn.model.Process process) {
        org.flowable.bpmn.model.Process copy = new org.flowable.bpmn.model.Process();
        BeanUtils.copyProperties(process, copy);
        // A fresh map and list mean that removals and additions on the copy leave the original's
        // collections untouched; the flow elements themselves are the same objects in both.
        copy.setFlowElementMap(new HashMap<>(process.getFlowElementMap()));
        copy.getFlowElements().addAll(process.getFlowElements());
        copy.getArtifacts().addAll(process.getArtifacts());
        return copy;
    }

    /**
     * Copies the user task's non-null bean properties into a new DTUserTask and attaches the field
     * map from getTaskFieldInfo; the original UserTask object is not changed. The field map is
     * null only when process is null.
     */
    public DTUserTask generateDTUserTask(String processDefinitionId, org.flowable.bpmn.model.Process process,
                                         UserTask userTask, List<FlowElement> flowElementList) {
        DTUserTask dtUserTask = new DTUserTask();
        BeanUtils.copyProperties(userTask, dtUserTask, Util.getNullPropertyNames(userTask));
        Map<String, String> fieldsMap = getTaskFieldInfo(processDefinitionId, process,
                userTask.getId());
        dtUserTask.setFieldsMap(fieldsMap);
        return dtUserTask;
    }


    /**
     * Returns null for an empty group name and when no task matches, never an empty list; each
     * task's flow element comes from its own instance's definition through generateDTTasks.
     */
    @Override
    public List<Task> getDTCurrentTasks(String groupName) {
        List<Task> currentTaskList = null;
        if (! Util.stringIsEmputy(groupName) ) {
            List<Task> allTaskList = getCurrentTasks(groupName);
            currentTaskList = generateDTTasks(allTaskList);
            if (currentTaskList != null && currentTaskList.size() == 0) {
                currentTaskList = null;
            }
        }
        return currentTaskList;
    }

    /**
     * Looks up every task's flow element in the one process passed in, so it suits callers that
     * keep only tasks of that process, as getDTProcessInstance does; a task whose definition key
     * is absent from that process gets a null element.
     */
    public List<Task> getDTCurrentTasks(String groupName, org.flowable.bpmn.model.Process process) {
        List<Task> currentTaskList = null;
        if (! Util.stringIsEmputy(groupName) ) {
            List<Task> taskList = getCurrentTasks(groupName);
            if (taskList!=null && taskList.size() > 0) {
                currentTaskList = new ArrayList<>();
                for (int index = 0; index < taskList.size(); index ++) {
                    Task task = taskList.get(index);
                    DTTaskEntityImpl dtTaskEntity = new DTTaskEntityImpl();
                    BeanUtils.copyProperties(task, dtTaskEntity, Util.getNullPropertyNames(task));
                    FlowElement flowElement= process.getFlowElement(task.getTaskDefinitionKey());
                    dtTaskEntity.setFlowElement(flowElement);
                    currentTaskList.add(dtTaskEntity);
                }
            }
            if (currentTaskList != null && currentTaskList.size() == 0) {
                currentTaskList = null;
            }
        }
        return currentTaskList;
    }

    /**
     * Narrows to candidate tasks of the group at one task definition key; tasks only assigned to
     * that name are not found here, unlike the one-argument version.
     */
    @Override
    public List<Task> getDTCurrentTasks(String groupName,String taskDefineId) {
        List<Task> currentTaskList = null;
        List<Task> allTaskList = taskService.createTaskQuery().taskCandidateGroup(groupName).taskDefinitionKey(taskDefineId).list();
        currentTaskList = generateDTTasks(allTaskList);
        if (currentTaskList != null && currentTaskList.size() == 0) {
            currentTaskList = null;
        }
        return currentTaskList;
    }

    /**
     * Finds active tasks at the given definition key across all process instances and definitions
     * using that key.
     */
    @Override
    public List<Task> getDTCurrentTasksByTaskDefineId(String taskDefineId) {
        List<Task> currentTaskList = null;
        List<Task> allTaskList = taskService.createTaskQuery().taskDefinitionKey(taskDefineId).list();
        currentTaskList = generateDTTasks(allTaskList);
        if (currentTaskList != null && currentTaskList.size() == 0) {
            currentTaskList = null;
        }
        return currentTaskList;
    }

    /**
     * All active tasks of one instance; parallel branches can yield more than one.
     */
    @Override
    public List<Task> getDTCurrentTasksByProcessInstanceId(String processInstanceId) {
        List<Task> currentTaskList = null;
        List<Task> allTaskList = taskService.createTaskQuery().processInstanceId(processInstanceId).list();
        currentTaskList = generateDTTasks(allTaskList);
        if (currentTaskList != null && currentTaskList.size() == 0) {
            currentTaskList = null;
        }
        return currentTaskList;
    }

    /**
     * Converts every active task in the engine, and each one triggers its own model and instance
     * lookups, so the work grows with the number of open tasks.
     */
    @Override
    public List<Task> getAllDTCurrentTasks() {
        List<Task> currentTaskList = null;
        List<Task> allTaskList = taskService.createTaskQuery().list();
        currentTaskList = generateDTTasks(allTaskList);
        if (currentTaskList != null && currentTaskList.size() == 0) {
            currentTaskList = null;
        }
        return currentTaskList;
    }

    /**
     * Finds active tasks of every version of the definition with this key.
     */
    @Override
    public List<Task> getAllDTCurrentTasksByProcessDefineKey(String processDefineKey) {
        List<Task> currentTaskList = null;
        List<Task> allTaskList = taskService.createTaskQuery().processDefinitionKey(processDefineKey).list();
        currentTaskList = generateDTTasks(allTaskList);
        if (currentTaskList != null && currentTaskList.size() == 0) {
            currentTaskList = null;
        }
        return currentTaskList;
    }

    /**
     * For each task it rebuilds the instance's DT process with getDTProcess, copies the task's
     * non-null properties into a DTTaskEntityImpl and attaches the element for its task definition
     * key. A null or empty input returns null.
     */
    public List<Task> generateDTTasks(List<Task> taskList) {
        List<Task> currentTaskList = null;
        if (taskList!=null && taskList.size() > 0) {
            currentTaskList = new ArrayList<>();
            for (int index = 0; index < taskList.size(); index ++) {
                Task task = taskList.get(index);
                String processInstanceId = task.getProcessInstanceId();
                org.flowable.bpmn.model.Process process = getDTProcess(processInstanceId);
                DTTaskEntityImpl dtTaskEntity = new DTTaskEntityImpl();
                BeanUtils.copyProperties(task, dtTaskEntity, Util.getNullPropertyNames(task));
                String processDefinitionKey = getProcessDefinitionKey(processInstanceId);
                FlowElement flowElement = getFlowElement(processDefinitionKey,
                        task.getTaskDefinitionKey(), process);
                dtTaskEntity.setFlowElement(flowElement);
                currentTaskList.add(dtTaskEntity);
            }
        }
        return currentTaskList;
    }

    /**
     * Builds one entry the same way generateDTTasks does, but reads the engine's model without
     * copying it; that is enough here because getFlowElement creates a new DTUserTask and leaves
     * the model's elements in place.
     */
    public Task generateDTTask(Task task) {
        DTTaskEntityImpl dtTaskEntity = new DTTaskEntityImpl();
        BeanUtils.copyProperties(task, dtTaskEntity, Util.getNullPropertyNames(task));
        String processInstanceId = task.getProcessInstanceId();


        String processDefintionId = getProcessDefintionId(processInstanceId);
        ProcessDefinition processDefinition = repositoryService.
                createProcessDefinitionQuery().
                processDefinitionId(processDefintionId).
                singleResult();
        log.info("get process info begin ....");
        BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefinition.getId());
        org.flowable.bpmn.model.Process process = null;
        List<org.flowable.bpmn.model.Process> processList = bpmnModel.getProcesses();
        if (processList != null && processList.size() > 0) {
            process = processList.get(0);
        }
        log.info("get process info end ....");

        String processDefinitionKey = getProcessDefinitionKey(processInstanceId);
        FlowElement flowElement = getFlowElement(processDefinitionKey,
                task.getTaskDefinitionKey(), process);
        dtTaskEntity.setFlowElement(flowElement);
        return dtTaskEntity;
    }

    /**
     * For a UserTask the result is a new DTUserTask carrying its field map; any other element, or
     * null for a key not in the process, is returned as found.
     */
    public FlowElement getFlowElement(String processDefinitionKey,String taskDefinitionKey,
                                      org.flowable.bpmn.model.Process process) {
        FlowElement flowElement = process.getFlowElement(taskDefinitionKey);
        if (flowElement instanceof UserTask) {
            String processDefinitionId = generateProcessDefinitionIdByKey(process.getId());
            DTUserTask dtUserTask = generateDTUserTask(processDefinitionId, process,
                    (UserTask) flowElement, (List<FlowElement>) process.getFlowElements());
            flowElement = dtUserTask;
        }
        return flowElement;
    }

    /**
     * Same wrapping as the three-argument version, but the process is loaded from the deployed
     * model of the given definition id.
     */
    @Override
    public FlowElement getFlowElement(String processDefinitionId, String taskDefinitionKey) {
        org.flowable.bpmn.model.Process process = getProcessByProcessDefinitionId(processDefinitionId);
        FlowElement flowElement = process.getFlowElement(taskDefinitionKey);
        if (flowElement instanceof UserTask) {
            DTUserTask dtUserTask = generateDTUserTask(processDefinitionId, process,
                    (UserTask) flowElement, (List<FlowElement>) process.getFlowElements());
            flowElement = dtUserTask;
        }
        return flowElement;
    }

    /**
     * Tries the running instance first and falls back to history for ended instances; an id
     * unknown to both throws NullPointerException on the historic lookup.
     */
    public String getProcessDefinitionKey(String processInstanceId) {
        String processDefinitionKey = null;
        ProcessInstance processInstance = getProcessInstance(processInstanceId);
        if(processInstance != null){
            processDefinitionKey = processInstance.getProcessDefinitionKey();
        } else {
            HistoricProcessInstance historicProcessInstance = getHistoricProcessInstance(processInstanceId);
            processDefinitionKey = historicProcessInstance.getProcessDefinitionKey();
        }
        return processDefinitionKey;

    }

    /**
     * Same runtime-then-history fallback as getProcessDefinitionKey, returning the definition id
     * instead of the key.
     */
    public String getProcessDefintionId(String processInstanceId) {
        String processDefinitionId = null;
        ProcessInstance processInstance = getProcessInstance(processInstanceId);
        if(processInstance != null){
            processDefinitionId = processInstance.getProcessDefinitionId();
        } else {
            HistoricProcessInstance historicProcessInstance = getHistoricProcessInstance(processInstanceId);
            processDefinitionId = historicProcessInstance.getProcessDefinitionId();
        }
        return processDefinitionId;

    }

    /**
     * Combines four reads: the historic instance, a DT copy of its definition's first process, its
     * historic tasks each linked to a flow element and to one task variable value, and, for a
     * non-empty groupName, the first current task of that group belonging to this instance. The
     * result stays null when history has no such instance.
     */
    @Override
    public DTProcessInstance getDTProcessInstance(String processInstanceId,String groupName) {
        DTProcessInstance dtProcessInstance = null;

        log.info("get base info begin ....");
        HistoricProcessInstance historicProcessInstance = getHistoricProcessInstance(processInstanceId);
        String processDefintionId = getProcessDefintionId(processInstanceId);
        ProcessDefinition processDefinition = repositoryService.
                createProcessDefinitionQuery().
                processDefinitionId(processDefintionId).
                singleResult();
        log.info("get base info end ....");


        log.info("get process info begin ....");
        BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefinition.getId());
        org.flowable.bpmn.model.Process process = null;
        List<org.flowable.bpmn.model.Process> processList = bpmnModel.getProcesses();
        if (processList != null && processList.size() > 0) {
            process = copyProcess(processList.get(0));
        }
        log.info("get process info end ....");

        log.info("getDTProcessByProcessDefinitionKey begin...");
        if (process != null) {
            Map<String, FlowElement> dtFlowElementMap = null;
            Map<String, FlowElement> flowElementMap = process.getFlowElementMap();
            if (flowElementMap != null) {
                dtFlowElementMap = new HashMap<>();
                for (String key : flowElementMap.keySet()) {
                    FlowElement flowElement = flowElementMap.get(key);
                    if (flowElement instanceof UserTask) {
                        String processDefinitionId = processDefinition.getId();
                        DTUserTask dtUserTask = generateDTUserTask(processDefinitionId, process,
                                (UserTask) flowElement, null);
                        process.getFlowElements().remove(flowElement);
                        process.getFlowElements().add(dtUserTask);
                        dtFlowElementMap.put(key, dtUserTask);
                    } else {
                        dtFlowElementMap.put(key, flowElement);
                    }
                }
                process.setFlowElementMap(dtFlowElementMap);
            }
        }
        log.info("getDTProcessByProcessDefinitionKey end...");

        log.info("get historicProcessInstance info begin ....");
        if (historicProcessInstance != null) {
            dtProcessInstance = new DTProcessInstance();
            // Only non-null properties of the historic instance are copied onto the DT object.
            BeanUtils.copyProperties(historicProcessInstance, dtProcessInstance,
                    Util.getNullPropertyNames(historicProcessInstance));

            dtProcessInstance.setProcess(process);


            List<HistoricTaskInstance> historicTaskInstanceList = getProcessHistoryTaskInstanceInfo(processInstanceId);
            if (historicTaskInstanceList != null && historicTaskInstanceList.size() > 0) {
                List<HistoricTaskInstance> dtHistoricTaskInstanceList = new ArrayList<>();
                for (int index = 0; index < historicTaskInstanceList.size(); index++) {
                    DTHistoricTaskInstanceEntityImpl dtHistoricTaskInstanceEntity = new DTHistoricTaskInstanceEntityImpl();

                    HistoricTaskInstance historicTaskInstance = historicTaskInstanceList.get(index);
                    BeanUtils.copyProperties(historicTaskInstance, dtHistoricTaskInstanceEntity,
                            Util.getNullPropertyNames(historicTaskInstance));
                    FlowElement flowElement = process.getFlowElement(historicTaskInstance.getTaskDefinitionKey());
                    dtHistoricTaskInstanceEntity.setFlowElement(flowElement);
                    // The variable list is fetched again for each historic task; the first
                    // variable whose task id equals the task's id becomes its task variable info,
                    // so a task with several local variables shows only one, and variables without
                    // a task id are never used.
                    List<HistoricVariableInstance> historicVariableInstanceList =
                            getProcessHistoricVariableInstanceInfo(processInstanceId);
                    if (historicVariableInstanceList != null && historicVariableInstanceList.size() > 0) {
                        for (int cindex = 0; cindex < historicVariableInstanceList.size(); cindex++) {
                            HistoricVariableInstance historicVariableInstance = historicVariableInstanceList.get(cindex);
                            if (historicVariableInstance.getTaskId() != null &&
                                    historicVariableInstance.getTaskId().equals(historicTaskInstance.getId())) {
                                dtHistoricTaskInstanceEntity.setTaskVariableInfo(historicVariableInstance.getValue());
                                break;
                            }
                        }
                    }
                    dtHistoricTaskInstanceList.add(dtHistoricTaskInstanceEntity);
                }
                dtProcessInstance.setHistoricTaskInstanceList(dtHistoricTaskInstanceList);
            }
        }
        log.info("get historicProcessInstance info end ....");

        log.info("get getDTCurrentTasks info begin ....");
        if (! Util.stringIsEmputy(groupName) ) {
            // getDTCurrentTasks scans the group's tasks across all instances using this instance's
            // process; the loop keeps the first one that belongs to this instance.
            List<Task> currentTaskList = getDTCurrentTasks(groupName, process);
            if (currentTaskList != null && currentTaskList.size() > 0) {
                for (int index = 0; index < currentTaskList.size(); index++) {
                    if (currentTaskList.get(index).getProcessInstanceId().equals(processInstanceId)) {
                        Task task = currentTaskList.get(index);
                        dtProcessInstance.setCurrentTask(task);
                        break;
                    }
                }
            }
        }
        log.info("get getDTCurrentTasks info end ....");

        return dtProcessInstance;
    }

    /**
     * True whenever no running instance has this id, which covers ended instances and ids that
     * never existed alike.
     */
    @Override
    public Boolean decideProcessIsEnd(String processInstanceId) {
        Boolean rsltBol = false;
        ProcessInstance processInstance = getProcessInstance(processInstanceId);
        if (processInstance == null) {
            rsltBol = true;
        }
        return rsltBol;
    }

    /**
     * Returns null when no definition has this key; otherwise the id of the first latest-version
     * definition the query returns.
     */
    @Override
    public String generateProcessDefinitionIdByKey(String processDefinitionKey) {
        String processDefinitionId = null;
        List<ProcessDefinition> dataList = repositoryService.createProcessDefinitionQuery().processDefinitionKey(processDefinitionKey).latestVersion().list();
        if (dataList != null && dataList.size() > 0) {
            processDefinitionId = dataList.get(0).getId();
        }
        return processDefinitionId;
    }

    /**
     * Relies on repositoryService being the engine's RepositoryServiceImpl and on the task still
     * being active, since an unknown task id leaves findTaskById null.
     */
    @Override
    public ProcessDefinition getProcessDefinitionByTaskId( String taskId) {
        ProcessDefinition processDefinition = ((RepositoryServiceImpl) repositoryService).getDeployedProcessDefinition(
                        findTaskById(taskId).getProcessDefinitionId());
        return processDefinition;
    }

    /**
     * The cast assumes the query returns the engine's TaskEntity type; the result is null when no
     * active task has this id.
     */
    public TaskEntity findTaskById(String taskId) {
        TaskEntity task = (TaskEntity) taskService.createTaskQuery().taskId(taskId).singleResult();
        return task;
    }

    /**
     * Returns null for an unknown or completed task id; otherwise the DT view from generateDTTask,
     * which always creates a DTTaskEntityImpl, so the cast holds.
     */
    @Override
    public DTTaskEntityImpl getDTTask(String taskId) {

        DTTaskEntityImpl dtTaskEntity = null;
        Task task = taskService.createTaskQuery().taskId(taskId).singleResult();
        if (task != null) {
            dtTaskEntity = (DTTaskEntityImpl) generateDTTask(task);
        }
        return dtTaskEntity;
    }

}
