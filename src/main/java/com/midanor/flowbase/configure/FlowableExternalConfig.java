/*
 * Holds settings that Spring Boot binds from properties under the flowable prefix; for example,
 * flowable.datasource.url fills the nested DataSourceConfig.
 */
package com.midanor.flowbase.configure;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "flowable")
public class FlowableExternalConfig {
    /**
     * Stays null unless some flowable.datasource property is set, and null makes the engine
     * configurer keep the engine's own data source.
     */
    private DataSourceConfig datasource = null;
    private String deploymentResources = null;
    /**
     * Holds "default" when the property is absent.
     */
    private String deploymentMode = "default";


    public DataSourceConfig getDatasource() {
        return datasource;
    }

    public void setDatasource(DataSourceConfig datasource) {
        this.datasource = datasource;
    }

    public String getDeploymentResources() {
        return deploymentResources;
    }

    public void setDeploymentResources(String deploymentResources) {
        this.deploymentResources = deploymentResources;
    }

    public String getDeploymentMode() {
        return deploymentMode;
    }

    public void setDeploymentMode(String deploymentMode) {
        this.deploymentMode = deploymentMode;
    }
}
