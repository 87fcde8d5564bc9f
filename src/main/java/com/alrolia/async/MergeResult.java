/*
 * Carries no data. MergeTask returns a non-null instance to mean the join succeeded.
 */
package com.alrolia.async;

public class MergeResult {
	
}
