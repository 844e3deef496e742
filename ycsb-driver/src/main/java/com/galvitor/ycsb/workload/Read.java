/*
 * Workload chosen for JSON type "read", with no behaviour of its own.
 */
package com.galvitor.ycsb.workload;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("read")
public class Read extends Workload {
}
