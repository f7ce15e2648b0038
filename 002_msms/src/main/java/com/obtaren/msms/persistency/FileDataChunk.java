/*
 * Serializable carrier for one piece of a file: it holds the file name, the offset, the bytes, the
 * counts of bytes read and left, and an error if there was one. The constructor fills only the
 * name and offset, so data and generalError start null and both counts start at zero.
 */
package com.obtaren.msms.persistency;

import com.obtaren.msms.MishmashError;

import java.io.Serializable;

public class FileDataChunk implements Serializable {
	private static final long serialVersionUID = 1L;

	//the file name
	private String fileId;

	private int offset;
	
	private byte[] data = null;
	
	private int bytesRead;
	
	private int bytesLeft;
	
	private MishmashError generalError = null;
	

	
	public FileDataChunk(String fileId, int offset) {
		this.fileId = fileId;
		this.offset = offset;
	}
	
	/**
     * @return the name of the file
     */
    public String getFileId() {
    	return fileId;
    }

    public int getOffset() {
		return offset;
	}
	
	public void setOffset(int offset) {
		this.offset = offset;
	}
	
	
	public byte[] getData() {
		return data;
	}
	
	public void setData(byte[] data) {
		this.data = data;
	}
	
	
	
	public int getBytesLeft() {
		return bytesLeft;
	}
	
	public void setBytesLeft(int bytesLeft) {
		this.bytesLeft = bytesLeft;
	}
	
	public MishmashError getGeneralError() {
		return generalError;
	}
	
	public void setGeneralError(MishmashError generalError) {
		this.generalError = generalError;
	}
	
	
	
	public int getBytesRead() {
		return bytesRead;
	}

	public void setBytesRead(int bytesRead) {
		this.bytesRead = bytesRead;
	}

	
	@Override
	public String toString() {
		// Lists the name, the offset and both counts but leaves out the data and the error; for
		// example, file a, offset 10, 5 read and 3 left gives "a: Offset = 10, byte read = 5,
		// bytes left = 3".
		StringBuffer strBuff = new StringBuffer();
		
		strBuff.append(fileId).append(": ");
		strBuff.append("Offset = ").append(offset).append(", ");
		strBuff.append("byte read = ").append(bytesRead).append(", ");
		strBuff.append("bytes left = ").append(bytesLeft);
		
		return strBuff.toString();
	}
}
