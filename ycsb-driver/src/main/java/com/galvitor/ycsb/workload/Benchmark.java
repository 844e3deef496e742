/*
 * Holds a benchmark description bound from JSON: size parameters, common properties, workloads and
 * a document builder config. Once a Config is set, checkInit derives a row size and a record
 * count. It stores the count as recordcount in the common properties and merges those properties
 * into every workload. Every getter except getDocumentBuilderConfig runs checkInit, so calling one
 * before setConfig throws IllegalStateException.
 */
package com.galvitor.ycsb.workload;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Maps;
import com.galvitor.ycsb.config.Config;
import com.galvitor.ycsb.db.DocumentBuilder;
import com.galvitor.ycsb.db.DocumentSizeCalculator;

import java.util.Map;

public class Benchmark {
	private final Map<String, String> props;
	private final Workload[] workloads;
	private final Params params;

	private long documentCount;
	private long rowSize;

	private Config config;

	@JsonCreator
	public Benchmark (@JsonProperty("param") Params params, @JsonProperty("common") Map<String, String> props, @JsonProperty("workloads") Workload[] workloads) {
		this.params = params;
		this.props = Maps.newHashMap(props);
		this.workloads = workloads;
	}

	@JsonIgnore
	public Benchmark setConfig(Config config) {
		this.config = config;
		return this;
	}

	private boolean initialized_ = false;

	/**
	 * Synchronized together with the initialized_ flag, so concurrent first callers derive and
	 * merge only once.
	 */
	public synchronized Benchmark checkInit () {
		if (!initialized_) {
			if (config == null) {
				throw new IllegalStateException("No configuration has been set yet!!!");
			}

			if ("json".equalsIgnoreCase(config.getTableInfo().getType()) &&
					"withschema".equalsIgnoreCase(documentBuilderConfig.type)) {
				rowSize = DocumentSizeCalculator.calculate(config);
			} else if (config.getTableInfo().getMulticf()) {
				long fieldCount = Long.parseLong(props.get("fieldcount"));
				long fieldLength = Long.parseLong(props.get("fieldlength"));
				// Multi-family rows count the last field at ninety times fieldlength: keysize 23,
				// fieldcount 10, fieldlength 100 and overhead 10 give 23 + 9*110 + 9010 = 10023.
				rowSize = params.keysize + (fieldCount-1)*(fieldLength + params.field_overhead) + (fieldLength*90 + params.field_overhead);
			} else {
				long fieldCount = Long.parseLong(props.get("fieldcount"));
				long fieldLength = Long.parseLong(props.get("fieldlength"));
				// With the same numbers a single-family row is 23 + 10*110 = 1123 bytes, so a
				// datasize of 1123000 yields 1000 records.
				rowSize = params.keysize + fieldCount * (fieldLength + params.field_overhead);
			}

			documentCount = params.datasize / rowSize;
			props.put("recordcount", String.valueOf(documentCount));

			for ( Workload workload : workloads ) {
				workload.merge(props);
			}

			initialized_ = true;
		}
		return this;
	}

	public Map<String, String> getProps() {
		checkInit();
		return props;
	}

	public Workload[] getWorkloads() {
		checkInit();
		return workloads;
	}

	public Params getParams() {
		checkInit();
		return params;
	}

	@JsonIgnore
	public long getDocumentCount() {
		checkInit();
		return documentCount;
	}

	@JsonIgnore
	public long getRowSize() {
		checkInit();
		return rowSize;
	}

	public static class Params {
		public long datasize;
		public long keysize;
		public long field_overhead;
	}

	private DocumentBuilder.Config documentBuilderConfig = new DocumentBuilder.Config();
	@JsonProperty("documentbuilder")
	public DocumentBuilder.Config getDocumentBuilderConfig() {
		return documentBuilderConfig;
	}
}
