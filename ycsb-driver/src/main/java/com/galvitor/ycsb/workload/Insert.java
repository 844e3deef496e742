/*
 * Workload chosen for JSON type "insert", with no behaviour of its own.
 */
package com.galvitor.ycsb.workload;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("insert")
public class Insert extends Workload {
}
