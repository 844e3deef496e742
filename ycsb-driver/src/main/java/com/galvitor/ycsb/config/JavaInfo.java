/*
 * Holds Java launch settings read from JSON by Jackson: the classpath, the arguments, the java
 * binary (with a fixed default path) and a flag for adding the Hadoop classpath.
 */
package com.galvitor.ycsb.config;

import com.fasterxml.jackson.annotation.JsonProperty;

public class JavaInfo {
    private String classpath;
    private String[] args;

    public String getClasspath() {
        return classpath;
    }

    public String[] getArgs() {
        return args;
    }

    private String bin = "/usr/java/default/bin/java";
    @JsonProperty("include_hadoop_classpath")
    private boolean include_hadoop_classpath;

    public String getBin() {
        return bin;
    }

    public boolean includeHadoopClasspath() { return include_hadoop_classpath; }
}
