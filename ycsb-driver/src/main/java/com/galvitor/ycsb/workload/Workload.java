/*
 * Base for workload entries, deserialized by their "type" property into the registered subclasses.
 * Each entry carries properties, commands to run before and after it, and waits. merge layers its
 * properties over the common ones, override replaces entries in place, and getParams renders them
 * as command-line flags.
 */
package com.galvitor.ycsb.workload;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.collect.Maps;
import com.galvitor.ycsb.Command;

import java.util.HashMap;
import java.util.Map;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property="type")
public abstract class Workload {
	private boolean enabled = true;
	private String id;
	public Map<String, String> props;

	private static Class<?>[] SUB_CLASSES = {Load.class, Read.class, Insert.class, Mix.class, Scan.class};

	public static synchronized Class<?>[] getSubTypes () {
		return SUB_CLASSES;
	}

	/**
	 * Common values form the base and the workload's own keys win: common {fieldcount=10,
	 * recordcount=1000} with own {fieldcount=20} yields {fieldcount=20, recordcount=1000}.
	 */
	void merge (Map<String, String> props) {
		HashMap<String, String> newProps = Maps.newHashMap(props);
		for ( Map.Entry<String, String> prop : this.props.entrySet() ) {
			newProps.put(prop.getKey(), prop.getValue());
		}
		this.props = newProps;
	}

	/**
	 * Emits one " -p key=value" per entry, in the map's iteration order.
	 */
	public StringBuilder getParams() {
		StringBuilder params = new StringBuilder();
		for ( Map.Entry<String, String> param : props.entrySet() ) {
			params.append(" -p ").append(param.getKey()).append('=').append(param.getValue());
		}
		return params;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getId() {
		return id;
	}

	public void override (Map<String, String> props) {
        for ( Map.Entry<String, String> prop : props.entrySet() ) {
            this.props.put(prop.getKey(), prop.getValue());
        }
    }

	@JsonProperty("run_before")
	private Command[] runBefore;

	public Command[] getRunBefore() {
		return runBefore;
	}

	@JsonProperty("run_after")
	private Command[] runAfter;

	public Command[] getRunAfter() {
		return runAfter;
	}

	@JsonProperty("wait_before")
	private int waitBefore = 0;

	public int getWaitBefore() {
		return waitBefore;
	}

	@JsonProperty("wait_after")
	private int waitAfter = 0;

	public int getWaitAfter() {
		return waitAfter;
	}
}
