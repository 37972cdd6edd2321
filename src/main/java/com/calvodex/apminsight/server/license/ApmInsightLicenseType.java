package com.calvodex.apminsight.server.license;

/** APM Insight licence modules: the module name in the licence file and each agent type's evaluation end. */
public enum ApmInsightLicenseType
{
    ALL("APMInsight"), NONE("None"), JAVA("APMInsight-Java"), DOTNET("APMInsight-DotNet"),//No I18N
    PHP("APMInsight-PHP"), NODEJS("APMInsight-NodeJS"), RUBY("APMInsight-Ruby");//No I18N

    private final String moduleName;
    private volatile long evaluationEndTime = -1;

    ApmInsightLicenseType(String moduleName)
    {
        this.moduleName = moduleName;
    }

    public String getLicenseTypeInLincenseFile()
    {
        return moduleName;
    }

    public void setEvaluationEndTime(long time)
    {
        evaluationEndTime = time;
    }

    public long getEvaluationEndTime()
    {
        return evaluationEndTime;
    }
}
