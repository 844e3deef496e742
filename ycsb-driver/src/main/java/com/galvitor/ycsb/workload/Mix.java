/*
 * Workload chosen for JSON type "mixed", with no behaviour of its own.
 */
package com.galvitor.ycsb.workload;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("mixed")
public class Mix extends Workload {
}
