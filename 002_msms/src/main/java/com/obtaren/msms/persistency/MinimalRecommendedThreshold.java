/*
 * Serializable holder of two long values, compresstimateRecommendationLevelNo and
 * compresstimateRecommendationLevelReconsider, set once in the constructor and only read after
 * that; no order or range is enforced between them.
 */
package com.obtaren.msms.persistency;

import java.io.Serializable;

public class MinimalRecommendedThreshold implements Serializable {
	private static final long serialVersionUID = 1L;
	private long compresstimateRecommendationLevelNo; 
	private long compresstimateRecommendationLevelReconsider;
	
	public MinimalRecommendedThreshold (long compresstimerecommendationlevelNo, long compresstimaterecommendationlevelreconsider) {
		this.compresstimateRecommendationLevelNo = compresstimerecommendationlevelNo;
		this.compresstimateRecommendationLevelReconsider = compresstimaterecommendationlevelreconsider;
	}
	
	public long getCompresstimaterecommendationlevelNo() {
		return compresstimateRecommendationLevelNo;
	}
	public long getCompresstimaterecommendationlevelreconsider() {
		return compresstimateRecommendationLevelReconsider;
	}
}
