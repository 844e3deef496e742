/*
 * Workload chosen for JSON type "scan", with no behaviour of its own.
 */
package com.galvitor.ycsb.workload;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("scan")
public class Scan extends Workload {
}
