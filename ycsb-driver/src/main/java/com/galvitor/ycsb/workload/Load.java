/*
 * Workload for JSON type "load" whose parameters end with the -load flag.
 */
package com.galvitor.ycsb.workload;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("load")
public class Load extends Workload {

	@Override
	public StringBuilder getParams() {
		return super.getParams().append(" -load");
	}
}
