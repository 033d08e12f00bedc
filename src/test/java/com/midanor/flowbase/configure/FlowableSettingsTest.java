/*
 * Sets each of the five flowable settings to a non-default value and checks that the Spring
 * process engine configuration bean reports every one, so the values bound by FlowableConfig are
 * passed on to the engine.
 */
package com.midanor.flowbase.configure;

import org.flowable.engine.impl.history.HistoryLevel;
import org.flowable.spring.SpringProcessEngineConfiguration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

import static org.junit.Assert.assertEquals;

@RunWith(SpringRunner.class)
@SpringBootTest(properties = {"flowable.history=activity", "flowable.activity-font-name=SimSun",
        "flowable.label-font-name=SimHei", "flowable.annotation-font-name=KaiTi", "flowable.deployment-mode=single-resource"})
public class FlowableSettingsTest {
    @Autowired
    SpringProcessEngineConfiguration springProcessEngineConfiguration;

    @Test
    public void flowableSettingsReachTheEngine() {
        // The history setting arrives as the string activity and must come out as the matching
        // HistoryLevel enum value.
        assertEquals(HistoryLevel.ACTIVITY, springProcessEngineConfiguration.getHistoryLevel());
        assertEquals("SimSun", springProcessEngineConfiguration.getActivityFontName());
        assertEquals("SimHei", springProcessEngineConfiguration.getLabelFontName());
        assertEquals("KaiTi", springProcessEngineConfiguration.getAnnotationFontName());
        // Deployment mode is compared as the plain string given.
        assertEquals("single-resource", springProcessEngineConfiguration.getDeploymentMode());
    }
}
