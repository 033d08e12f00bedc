/*
 * Spring bean whose fields Spring Boot fills from properties under the flowable prefix, using
 * relaxed names such as flowable.activity-font-name for activityFontName. A field keeps its
 * initial value when its property is absent, and FlowableSettingsTest checks that values that are
 * set reach the process engine configuration.
 */
package com.midanor.flowbase.configure;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "flowable")
public class FlowableConfig {
    /**
     * Default history level name; FlowableSettingsTest shows the string activity coming out as
     * HistoryLevel.ACTIVITY.
     */
    private String history = "audit";
    private String activityFontName = "Arial";
    private String labelFontName = "Arial";
    private String annotationFontName = "Arial";
    private String deploymentMode = "default";


    public String getHistory() {
        return history;
    }

    public void setHistory(String history) {
        this.history = history;
    }

    public String getActivityFontName() {
        return activityFontName;
    }

    public void setActivityFontName(String activityFontName) {
        this.activityFontName = activityFontName;
    }

    public String getLabelFontName() {
        return labelFontName;
    }

    public void setLabelFontName(String labelFontName) {
        this.labelFontName = labelFontName;
    }

    public String getAnnotationFontName() {
        return annotationFontName;
    }

    public void setAnnotationFontName(String annotationFontName) {
        this.annotationFontName = annotationFontName;
    }

    public String getDeploymentMode() {
        return deploymentMode;
    }

    public void setDeploymentMode(String deploymentMode) {
        this.deploymentMode = deploymentMode;
    }
}
