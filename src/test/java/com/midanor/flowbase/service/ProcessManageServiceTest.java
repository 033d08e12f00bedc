/*
 * Integration tests of ProcessManageService against the engine of a full Spring Boot context,
 * mostly on the leave definition, whose instances go from start to approve for the managers group,
 * then archive for clerk, then end. Test methods share one engine and database, so leave is
 * deployed once through a static flag, counts are compared with their value before the step, and
 * task lists are searched by instance id because earlier tests leave instances behind. The DT
 * methods must hand back user tasks as DTUserTask with their field maps while the engine's own
 * model stays plain.
 */
package com.midanor.flowbase.service;

import com.midanor.flowbase.model.bpmn.DTUserTask;
import com.midanor.flowbase.model.engine.DTHistoricTaskInstanceEntityImpl;
import com.midanor.flowbase.model.engine.DTProcessInstance;
import com.midanor.flowbase.model.engine.DTTaskEntityImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.flowable.bpmn.model.FlowElement;
import org.flowable.engine.HistoryService;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.engine.history.HistoricActivityInstance;
import org.flowable.engine.history.HistoricTaskInstance;
import org.flowable.engine.history.HistoricVariableInstance;
import org.flowable.engine.task.Task;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(SpringRunner.class)
@SpringBootTest
public class ProcessManageServiceTest {
    private static final String LEAVE = "example/leave.bpmn20.xml";
    /**
     * Fields of the approve node as declared in the leave file; they are compared with equals, so
     * entry order does not matter.
     */
    private static final Map<String, String> APPROVE_FIELDS = new HashMap<>();
    /**
     * Static because JUnit builds a new test object for each method, while the cached Spring
     * context, and so the deployment, lives on.
     */
    private static boolean leaveDeployed;

    static {
        APPROVE_FIELDS.put("form", "approveForm");
        APPROVE_FIELDS.put("deadline", "3d");
    }

    @Autowired
    ProcessManageService processManageService;
    @Autowired
    RepositoryService repositoryService;
    @Autowired
    RuntimeService runtimeService;
    @Autowired
    TaskService taskService;
    @Autowired
    HistoryService historyService;

    /**
     * Runs before each test but deploys leave only on the first; tests that need a newer version
     * deploy it again themselves.
     */
    @Before
    public void deployLeaveOnce() {
        if (!leaveDeployed) {
            processManageService.deployProcessByProcessXmlPath(LEAVE);
            leaveDeployed = true;
        }
    }

    private String startLeave() {
        return processManageService.startProcessByProcessId("leaveProcess").getId();
    }

    private Task currentTask(String processInstanceId) {
        // singleResult fails if the instance has more than one active task; leave has one at a
        // time, and none once it has ended, when this returns null.
        return taskService.createTaskQuery().processInstanceId(processInstanceId).singleResult();
    }

    /** the task of this instance in the list, which must carry its DTUserTask */
    private DTUserTask flowElementOf(List<Task> tasks, String processInstanceId) {
        // Lists hold tasks of every instance earlier tests left running, so the task of this
        // instance is picked by its id.
        for (Task task : tasks) {
            if (task.getProcessInstanceId().equals(processInstanceId)) {
                return (DTUserTask) ((DTTaskEntityImpl) task).getFlowElement();
            }
        }
        // Failing with the whole list shows which tasks the lookup returned.
        throw new AssertionError("no task of instance " + processInstanceId + " in " + tasks);
    }

    /** the DT views work on a copy: the model that the engine caches and runs keeps its plain user tasks */
    private void assertEngineModelUnchanged(org.flowable.bpmn.model.Process process) {
        // Looking up by id and through the element map must both still give plain user tasks.
        assertFalse(process.getFlowElement("approve") instanceof DTUserTask);
        assertFalse(process.getFlowElementMap().get("archive") instanceof DTUserTask);
    }

    @Test
    public void deployProcessByProcessXmlPathDeploysTheFile() {
        // Counting before and after makes the check hold whatever earlier tests deployed.
        long deployments = repositoryService.createDeploymentQuery().count();
        processManageService.deployProcessByProcessXmlPath("example/review.bpmn20.xml");
        assertEquals(deployments + 1, repositoryService.createDeploymentQuery().count());
        // The key lookup gives the id of the latest definition, whose name Review comes from the
        // file.
        String processDefinitionId = processManageService.generateProcessDefinitionIdByKey("reviewProcess");
        assertEquals("Review", repositoryService.getProcessDefinition(processDefinitionId).getName());
    }

    @Test
    public void deployAllProcessesDeploysEachFileOfTheFolderInOneDeployment() {
        long deployments = repositoryService.createDeploymentQuery().count();
        // One call for the folder adds a single deployment, so the leave and review definitions
        // end up sharing one deployment id.
        processManageService.deployAllProcesses("example");
        assertEquals(deployments + 1, repositoryService.createDeploymentQuery().count());
        assertEquals(repositoryService.getProcessDefinition(processManageService.generateProcessDefinitionIdByKey("leaveProcess")).getDeploymentId(),
                repositoryService.getProcessDefinition(processManageService.generateProcessDefinitionIdByKey("reviewProcess")).getDeploymentId());
    }

    @Test
    public void byKeyLookUpsAnswerTheLatestVersion() {
        // Redeploying makes a new version; a start by key runs it, and the key lookup must return
        // that same latest definition id.
        processManageService.deployProcessByProcessXmlPath(LEAVE);
        String processDefinitionId = processManageService.startProcessByProcessId("leaveProcess").getProcessDefinitionId();
        assertEquals(processDefinitionId, processManageService.generateProcessDefinitionIdByKey("leaveProcess"));
        // Both lookups return the same Process object, and the DT copy reuses its elements other
        // than user tasks, at least the start event.
        assertSame(processManageService.getProcessByProcessDefinitionId(processDefinitionId),
                processManageService.getProcessByProcessDefinitionKey("leaveProcess"));
        assertSame(processManageService.getProcessByProcessDefinitionId(processDefinitionId).getFlowElement("start"),
                processManageService.getDTProcessByProcessDefinitionKey("leaveProcess").getFlowElement("start"));
    }

    @Test
    public void startProcessByProcessIdWithoutDataWithMapAndWithObject() {
        // Without data the instance starts with no variables at all.
        assertTrue(runtimeService.getVariables(startLeave()).isEmpty());
        // Each map entry becomes a process variable of the same name.
        String withMap = processManageService.startProcessByProcessId("leaveProcess",
                Collections.singletonMap("days", 3)).getId();
        assertEquals(3, runtimeService.getVariable(withMap, "days"));
        // The Object cast selects the overload that stores the whole value under the variable name
        // data.
        String withObject = processManageService.startProcessByProcessId("leaveProcess", (Object) "two days").getId();
        assertEquals("two days", runtimeService.getVariable(withObject, "data"));
    }

    @Test
    public void getCurrentTasksOfGroupAndOfAssignee() {
        String processInstanceId = startLeave();
        Task approve = currentTask(processInstanceId);
        // The managers list holds tasks of other instances too, so the approve task is only looked
        // for within it.
        assertTrue(processManageService.getCurrentTasks("managers").stream().anyMatch(t -> t.getId().equals(approve.getId())));
        processManageService.completeTask(approve.getId());
        Task archive = currentTask(processInstanceId);
        // After approve is done, the archive task of the same instance shows up for clerk.
        assertTrue(processManageService.getCurrentTasks("clerk").stream().anyMatch(t -> t.getId().equals(archive.getId())));
        // A name with no tasks gives null, not an empty list, and so does an empty name for the DT
        // variant.
        assertNull(processManageService.getCurrentTasks("nobody"));
        assertNull(processManageService.getDTCurrentTasks(""));
    }

    @Test
    public void dtTaskListsCarryTheFieldsOfTheirUserTask() {
        String processInstanceId = startLeave();
        // Seven ways to reach the approve task: by group, by group and task key, by instance, by
        // task key, all tasks, all tasks of a definition key, and by task id.
        List<List<Task>> lists = new ArrayList<>();
        lists.add(processManageService.getDTCurrentTasks("managers"));
        lists.add(processManageService.getDTCurrentTasks("managers", "approve"));
        lists.add(processManageService.getDTCurrentTasksByProcessInstanceId(processInstanceId));
        lists.add(processManageService.getDTCurrentTasksByTaskDefineId("approve"));
        lists.add(processManageService.getAllDTCurrentTasks());
        lists.add(processManageService.getAllDTCurrentTasksByProcessDefineKey("leaveProcess"));
        lists.add(Collections.singletonList(processManageService.getDTTask(currentTask(processInstanceId).getId())));
        // Each list must hold this instance's task as a DTTaskEntityImpl whose DTUserTask is
        // approve with its two fields.
        for (List<Task> tasks : lists) {
            DTUserTask userTask = flowElementOf(tasks, processInstanceId);
            assertEquals("approve", userTask.getId());
            assertEquals(APPROVE_FIELDS, userTask.getFieldsMap());
        }
    }

    @Test
    public void dtTaskListsLookUpTheProcessOfEachTask() {
        // With both definitions running, each task's fields must come from its own process rather
        // than from one model used for the whole list.
        processManageService.deployProcessByProcessXmlPath("example/review.bpmn20.xml");
        String leave = startLeave();
        String review = processManageService.startProcessByProcessId("reviewProcess").getId();
        for (List<Task> tasks : Arrays.asList(processManageService.getAllDTCurrentTasks(), processManageService.getDTCurrentTasks("managers"))) {
            assertEquals(APPROVE_FIELDS, flowElementOf(tasks, leave).getFieldsMap());
            // The review node declares only a form field.
            assertEquals(Collections.singletonMap("form", "reviewForm"), flowElementOf(tasks, review).getFieldsMap());
        }
    }

    @Test
    public void dtProcessByKeyTurnsEveryUserTaskOfAFreshDeployment() {
        // Converting works on a freshly deployed version before any instance of it has started,
        // and both user tasks of leave come back as DTUserTask.
        processManageService.deployProcessByProcessXmlPath(LEAVE);
        org.flowable.bpmn.model.Process process = processManageService.getDTProcessByProcessDefinitionKey("leaveProcess");
        assertEquals(APPROVE_FIELDS, ((DTUserTask) process.getFlowElement("approve")).getFieldsMap());
        assertEquals(Collections.singletonMap("form", "archiveForm"), ((DTUserTask) process.getFlowElement("archive")).getFieldsMap());
        assertEngineModelUnchanged(processManageService.getProcessByProcessDefinitionKey("leaveProcess"));
    }

    @Test
    public void dtProcessViewsCarryTheFieldsOfEachUserTask() {
        String processInstanceId = startLeave();
        // The definition id comes from the engine's own instance query, apart from the service
        // under test.
        String processDefinitionId = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId)
                .singleResult().getProcessDefinitionId();
        List<org.flowable.bpmn.model.Process> processes = new ArrayList<>();
        // One view is found from the instance id, the other from the definition id; both must
        // carry the same fields.
        processes.add(processManageService.getDTProcess(processInstanceId));
        processes.add(processManageService.getDTProcessByProcessDefineId(processDefinitionId));
        for (org.flowable.bpmn.model.Process process : processes) {
            assertEquals(APPROVE_FIELDS, ((DTUserTask) process.getFlowElement("approve")).getFieldsMap());
            assertEquals(Collections.singletonMap("form", "archiveForm"),
                    ((DTUserTask) process.getFlowElement("archive")).getFieldsMap());
        }
        // A single element looked up by definition id and element id is also handed back as a
        // DTUserTask.
        FlowElement approve = processManageService.getFlowElement(processDefinitionId, "approve");
        assertEquals(APPROVE_FIELDS, ((DTUserTask) approve).getFieldsMap());
        // getTaskFieldInfo returns the field map itself, here for archive, given the definition
        // id, its Process and the element id.
        assertEquals(Collections.singletonMap("form", "archiveForm"), processManageService.getTaskFieldInfo(processDefinitionId,
                processManageService.getProcessByProcessDefinitionId(processDefinitionId), "archive"));
        assertEngineModelUnchanged(processManageService.getProcessByProcessDefinitionId(processDefinitionId));
    }

    @Test
    public void taskVariablesAreSetOnTheTaskAndTheProcess() {
        String processInstanceId = startLeave();
        String taskId = currentTask(processInstanceId).getId();
        // The name-value overload stores note; the Object overload stores approved under data.
        processManageService.setTaskLocalVariable(taskId, "note", "urgent");
        processManageService.setTaskLocalVariable(taskId, (Object) "approved");
        assertEquals("urgent", processManageService.getTaskLocalVariable(taskId, "note"));
        assertEquals("approved", processManageService.getTaskLocalVariable(taskId, "data"));
        // A variable set through setTaskLocalVariable is also readable on the process instance.
        assertEquals("urgent", runtimeService.getVariable(processInstanceId, "note"));
    }

    @Test
    public void completeTaskPlainWithMapAndWithObject() {
        String processInstanceId = startLeave();
        String approveId = currentTask(processInstanceId).getId();
        // Completing with one value stores it as a variable of that task, found in history by the
        // task id.
        processManageService.completeTask(approveId, (Object) "approved");
        assertEquals("approved", historyService.createHistoricVariableInstanceQuery().taskId(approveId).singleResult().getValue());
        // Completing with a map stores archivedBy as a process variable, found by instance id and
        // name.
        processManageService.completeTask(currentTask(processInstanceId).getId(), Collections.singletonMap("archivedBy", "clerk"));
        assertEquals("clerk", historyService.createHistoricVariableInstanceQuery().processInstanceId(processInstanceId)
                .variableName("archivedBy").singleResult().getValue());
        String plain = startLeave();
        // A plain completion moves a new leave instance on from approve to archive.
        processManageService.completeTask(currentTask(plain).getId());
        assertEquals("archive", currentTask(plain).getTaskDefinitionKey());
    }

    @Test
    public void historyListsOfAnEndedProcess() {
        String processInstanceId = startLeave();
        String approveId = currentTask(processInstanceId).getId();
        processManageService.completeTask(approveId, (Object) "approved");
        // After archive the instance has ended, so the history lists are complete.
        processManageService.completeTask(currentTask(processInstanceId).getId());

        List<HistoricTaskInstance> tasks = processManageService.getProcessHistoryTaskInstanceInfo(processInstanceId);
        // The test expects historic tasks in the order they ran.
        assertEquals("approve", tasks.get(0).getTaskDefinitionKey());
        assertEquals("archive", tasks.get(1).getTaskDefinitionKey());
        List<String> activities = new ArrayList<>();
        for (HistoricActivityInstance activity : processManageService.getProcessHistoricActivityInstanceInfo(processInstanceId)) {
            activities.add(activity.getActivityId());
        }
        // Activity history covers the start and end events as well as the two tasks, in the order
        // they ran.
        assertEquals(Arrays.asList("start", "approve", "archive", "end"), activities);
        List<HistoricVariableInstance> variables = processManageService.getProcessHistoricVariableInstanceInfo(processInstanceId);
        // The value stored when approve was completed appears with that task's id among the
        // instance's historic variables.
        assertTrue(variables.stream().anyMatch(v -> approveId.equals(v.getTaskId()) && "approved".equals(v.getValue())));
    }

    @Test
    public void dtProcessInstanceHoldsHistoryWithVariablesAndTheCurrentTask() {
        String processInstanceId = startLeave();
        processManageService.completeTask(currentTask(processInstanceId).getId(), (Object) "approved");
        // Approve is done, so the view for clerk is taken while the instance waits in archive.
        DTProcessInstance dtProcessInstance = processManageService.getDTProcessInstance(processInstanceId, "clerk");

        List<HistoricTaskInstance> history = dtProcessInstance.getHistoricTaskInstanceList();
        DTHistoricTaskInstanceEntityImpl approve = (DTHistoricTaskInstanceEntityImpl) history.get(0);
        // getTaskVariableInfo gives the single value stored when approve was completed.
        assertEquals("approved", approve.getTaskVariableInfo());
        assertEquals(APPROVE_FIELDS, ((DTUserTask) approve.getFlowElement()).getFieldsMap());
        // The history list counts the finished approve and the still open archive task.
        assertEquals(2, history.size());
        Task current = dtProcessInstance.getCurrentTask();
        // The current task is the engine's active task and carries the archive flow element.
        assertEquals(currentTask(processInstanceId).getId(), current.getId());
        assertEquals("archive", ((DTTaskEntityImpl) current).getFlowElement().getId());
        // The view's id is the process instance id.
        assertEquals(processInstanceId, dtProcessInstance.getId());
        assertEngineModelUnchanged(processManageService.getProcessByProcessDefinitionId(current.getProcessDefinitionId()));
    }

    @Test
    public void decideProcessIsEndOnlyOnceTheLastTaskIsDone() {
        String processInstanceId = startLeave();
        processManageService.completeTask(currentTask(processInstanceId).getId());
        // Still false after approve, since archive remains open.
        assertFalse(processManageService.decideProcessIsEnd(processInstanceId));
        processManageService.completeTask(currentTask(processInstanceId).getId());
        assertTrue(processManageService.decideProcessIsEnd(processInstanceId));
    }

    @Test
    public void getProcessDefinitionByTaskIdAnswersTheTasksDefinition() {
        String processInstanceId = startLeave();
        Task task = currentTask(processInstanceId);
        // The definition found from a task id is the one the task itself names.
        assertEquals(task.getProcessDefinitionId(),
                processManageService.getProcessDefinitionByTaskId(task.getId()).getId());
    }
}
