/*
 * Checks that setting the flowable.datasource properties puts the engine's tables in a separate H2
 * memory database named external, while the application's own data source gets none of them.
 */
package com.midanor.flowbase.configure;

import com.midanor.flowbase.service.ProcessManageService;

import javax.sql.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.test.context.junit4.SpringRunner;

import static org.junit.Assert.assertEquals;

@RunWith(SpringRunner.class)
@SpringBootTest(properties = {"spring.datasource.generate-unique-name=true",
        "flowable.datasource.driver-class-name=org.h2.Driver", "flowable.datasource.url=jdbc:h2:mem:external",
        "flowable.datasource.username=sa", "flowable.datasource.password="})
public class ExternalDataSourceTest {
    // The table name is upper case because H2 stores unquoted identifiers that way; a count of 0
    // means the engine schema is absent.
    private static final String COUNT_TABLES = "select count(*) from information_schema.tables where table_name = 'ACT_RU_TASK'";

    @Autowired
    ProcessManageService processManageService;
    @Autowired
    DataSource applicationDataSource;

    @Test
    public void theEngineWorksInTheExternalDatabase() {
        processManageService.deployProcessByProcessXmlPath("example/leave.bpmn20.xml");
        String processInstanceId = processManageService.startProcessByProcessId("leaveProcess").getId();

        // An H2 memory database lives only while some connection to it is open, so this fresh
        // connection sees the engine's rows only because that database is still open.
        JdbcTemplate external = new JdbcTemplate(new DriverManagerDataSource("jdbc:h2:mem:external", "sa", ""));
        assertEquals(Integer.valueOf(1), external.queryForObject(
                "select count(*) from ACT_RU_TASK where PROC_INST_ID_ = ?", Integer.class, processInstanceId));
        assertEquals(Integer.valueOf(0), new JdbcTemplate(applicationDataSource).queryForObject(COUNT_TABLES, Integer.class));
    }
}
