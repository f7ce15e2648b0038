package com.obtaren.msms.common.compression;

/**
 * Checks whether the char buffer contains the pattern.
 *
 */
public class PatternFinder
{
	private char[] pattern = null;
	
	public PatternFinder(String pattern)
	{
		this.pattern = pattern.toCharArray();
	}

	/**
	 * Check if the data contains the pattern.
	 * Extend the Result received from last iteration.
	 * 
	 * @param data - string in size of buffered chars that check in the current iteration.
	 * @param lastResult - returned by last iteration.
	 */
	public Result isPatternFound(char[] data, Result lastResult)
	{
		
		return isPatternFound(data, 0, data.length, lastResult);
	}
	
	public Result isPatternFound(char[] data, int start, int length,  Result lastResult)
	{
		int patternIndex = 0;
		
		if (lastResult != null)
		{
			patternIndex = lastResult.patternIndex;
		}
		
		int dataIndex = start;

		while (dataIndex < start+length && patternIndex < pattern.length)
		{
			if (pattern[patternIndex] == data[dataIndex])
			{
				patternIndex++;
				dataIndex++;
			}
			else
			{
				if (patternIndex > 0)
				{
					//need to start from position 0 in the pattern, we skipped bytes that may be part of the pattern.
					patternIndex = 0;
				}
				else
				{
					dataIndex++;
				}
			}
		}
		
		return new Result(patternIndex, pattern.length, dataIndex);
	}
	
	class Result
	{
		private int patternIndex;
		private int patternLength;
		private int indexInData;
		
		private Result(int patternIndex, int patternLength, int indexInData)
		{
			 this.patternIndex = patternIndex;
			 this.patternLength = patternLength;
			 this.indexInData = indexInData;
		}
		
		/**
		 * True for any partial match still open at the end of the scan, not only a full one.
		 */
		public boolean isFounded()
		{
			return patternIndex > 0;
		}
		
		public int neededData()
		{
			return patternLength - patternIndex;
		}
		
		public int getLastIndexOfPattern()
		{
			// Start of the match in data; it is negative when the match began in an earlier chunk.
			return indexInData - patternIndex;
		}
	}
	
	public static void main(String[] args)
	{
		PatternFinder p = new PatternFinder("abcd");
		
		String in = "nhnhnhaabcsduuabcd";
		// Scans indices 4..17; a miss at 's' drops the earlier "abc", and "abcd" at 14 matches
		// fully: founded true, missing 0, safe 14.
		Result r = p.isPatternFound(in.toCharArray(), 4, 14, null);
		
		System.out.println("founded:" + r.isFounded());
		
		if (r.isFounded())
		{
			System.out.println("missing:" + r.neededData());
			System.out.println("safe:" + r.getLastIndexOfPattern());
			
			System.out.println(in.substring(0, r.getLastIndexOfPattern()));
		}
	}
}
