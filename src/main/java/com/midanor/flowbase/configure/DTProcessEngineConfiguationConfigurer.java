/*
 * Adjusts the Spring-managed Flowable engine configuration using two injected property beans. The
 * configure callback copies the history level, diagram font names and deployment mode from
 * FlowableConfig. Only when FlowableExternalConfig has a bound datasource block does it also
 * replace the engine's data source with a MyBatis pooled one built from that block.
 */
package com.midanor.flowbase.configure;

import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.flowable.engine.impl.history.HistoryLevel;
import org.flowable.spring.SpringProcessEngineConfiguration;
import org.flowable.spring.boot.ProcessEngineConfigurationConfigurer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DTProcessEngineConfiguationConfigurer implements ProcessEngineConfigurationConfigurer {
    private static final Logger log = LoggerFactory.getLogger(DTProcessEngineConfiguationConfigurer.class);

    @Autowired
    FlowableConfig flowableConfigure;

    @Autowired
    FlowableExternalConfig flowableExternalConfig;

    @Override
    public void configure(SpringProcessEngineConfiguration springProcessEngineConfiguration) {
        log.info("DTProcessEngineConfiguationConfigurer init begin !");
        // The history string must be one of Flowable's history-level keys (none, activity, audit
        // or full), because it is looked up by key.
        springProcessEngineConfiguration.setHistoryLevel(HistoryLevel.getHistoryLevelForKey(flowableConfigure.getHistory()));
        //设置字体
        springProcessEngineConfiguration.setActivityFontName(flowableConfigure.getActivityFontName());
        springProcessEngineConfiguration.setLabelFontName(flowableConfigure.getLabelFontName());
        springProcessEngineConfiguration.setAnnotationFontName(flowableConfigure.getAnnotationFontName());

        // The deployment mode is read from FlowableConfig here, not from the deploymentMode
        // property of FlowableExternalConfig.
        springProcessEngineConfiguration.setDeploymentMode(flowableConfigure.getDeploymentMode());

        //设置外部数据源
        if (flowableExternalConfig.getDatasource() != null) {
            // The driver class is loaded through this class's class loader, and the pool keeps its
            // default sizing because only driver, url, username and password are passed.
            PooledDataSource dataSource = new PooledDataSource(getClass().getClassLoader(), flowableExternalConfig.getDatasource().getDriverClassName(),
                    flowableExternalConfig.getDatasource().getUrl(), flowableExternalConfig.getDatasource().getUsername(),
                    flowableExternalConfig.getDatasource().getPassword());
            // Because this runs after the font and history settings, the data source set here
            // replaces the one the configuration held before.
            springProcessEngineConfiguration.setDataSource(dataSource);
        }


        log.info("DTProcessEngineConfiguationConfigurer init end !");
    }
}
