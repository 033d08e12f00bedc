/*
 * Demo that boots the application, deploys the leave definition, starts one instance with an
 * applicant and a day count, and completes each task of the managers group with a single value. It
 * then loads the instance's DT view for clerk and prints each historic task with its stored value
 * and the current task with its field map. Finally it completes that task with a map and prints
 * whether the process has ended.
 */
package com.midanor.flowbase;

import com.midanor.flowbase.model.bpmn.DTUserTask;
import com.midanor.flowbase.model.engine.DTHistoricTaskInstanceEntityImpl;
import com.midanor.flowbase.model.engine.DTProcessInstance;
import com.midanor.flowbase.model.engine.DTTaskEntityImpl;
import com.midanor.flowbase.service.ProcessManageService;

import java.util.HashMap;
import java.util.Map;

import org.flowable.engine.history.HistoricTaskInstance;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.engine.task.Task;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 示例: 一个扫描 com.midanor.flowbase 的应用, 通过 ProcessManageService 走完 example/leave.bpmn20.xml
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        // Closing the context in try-with-resources shuts the application down when the
        // walk-through ends or fails.
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
            ProcessManageService processManageService = context.getBean(ProcessManageService.class);

            processManageService.deployProcessByProcessXmlPath("example/leave.bpmn20.xml");
            Map<String, Object> startData = new HashMap<>();
            startData.put("applicant", "alice");
            startData.put("days", 3);
            ProcessInstance processInstance = processManageService.startProcessByProcessId("leaveProcess", startData);
            String processInstanceId = processInstance.getId();
            System.out.println("started " + processInstance.getProcessDefinitionId() + ", instance " + processInstanceId);

            // Every managers task listed is completed, including tasks of any other instance the
            // database already holds; the casts rely on the DT lists holding DTTaskEntityImpl
            // tasks whose flow element is a DTUserTask.
            for (Task task : processManageService.getDTCurrentTasks("managers")) {
                DTUserTask userTask = (DTUserTask) ((DTTaskEntityImpl) task).getFlowElement();
                System.out.println("task of group managers: " + task.getName() + ", fields " + userTask.getFieldsMap());
                // The Object cast picks the overload that stores this one value on the task, which
                // getTaskVariableInfo prints further down.
                processManageService.completeTask(task.getId(), (Object) "approved by bob");
                System.out.println("completed " + task.getName() + " with \"approved by bob\"");
            }

            DTProcessInstance dtProcessInstance = processManageService.getDTProcessInstance(processInstanceId, "clerk");
            for (HistoricTaskInstance historicTask : dtProcessInstance.getHistoricTaskInstanceList()) {
                System.out.println("history: " + historicTask.getName() + ", variable "
                        + ((DTHistoricTaskInstanceEntityImpl) historicTask).getTaskVariableInfo());
            }
            Task currentTask = dtProcessInstance.getCurrentTask();
            System.out.println("current task: " + currentTask.getName() + " of " + currentTask.getAssignee() + ", fields "
                    + ((DTUserTask) ((DTTaskEntityImpl) currentTask).getFlowElement()).getFieldsMap());

            Map<String, Object> archiveData = new HashMap<>();
            archiveData.put("archivedBy", "clerk");
            // The map overload stores archivedBy as a process variable; archive is the last task,
            // so the next line prints true.
            processManageService.completeTask(currentTask.getId(), archiveData);
            System.out.println("completed " + currentTask.getName() + " with " + archiveData);
            System.out.println("process ended: " + processManageService.decideProcessIsEnd(processInstanceId));
        }
    }
}
