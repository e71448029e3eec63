/*
 * Holds one index entry: a bucket hash and the start and end byte positions of its block in the
 * data file, serialised as JSON by DataWriter.
 */
package com.product.component;

public class IndexBlock {
	Integer hashCode;
	Long startIdx;
	/**
	 * The position just past the block, so the block length is endIdx minus startIdx.
	 */
	Long endIdx;
	public Integer getHashCode() {
		return hashCode;
	}
	public void setHashCode(Integer hashCode) {
		this.hashCode = hashCode;
	}
	public Long getStartIdx() {
		return startIdx;
	}
	public void setStartIdx(Long startIdx) {
		this.startIdx = startIdx;
	}
	public Long getEndIdx() {
		return endIdx;
	}
	public void setEndIdx(Long endIdx) {
		this.endIdx = endIdx;
	}

}
