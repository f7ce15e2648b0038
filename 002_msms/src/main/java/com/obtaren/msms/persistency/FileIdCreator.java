package com.obtaren.msms.persistency;

import com.obtaren.core.common.util.FileUtil;
import com.obtaren.msms.interfaces.IUserAuthData;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * MSMS File Id Creation tool.
 * User is capable of creating various file names with
 * a user defined separator.
 * Options to add:
 * 1. String 
 * 2. Username - use the hash of the username
 * 3. Password - use the hash of the password (see HashedFileNamePart inner class)
 * 4. Timestamp
 * the file Id is composed of chosen parts separated with
 * the configured separator
 */
public class FileIdCreator {

	private static final String PARTS_SEPARATOR = "_";
	
	private static final byte[] HASH_SALT = "msms exported file".getBytes(StandardCharsets.UTF_8);
	
	public static final SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	
	
	private List<FileNamePart> fileNameParts;
	private String partsSeparator;
	
	
	
	/**
	 * Gets any variable number of non-hashed Strings
	 */
	public FileIdCreator(String ...nonHashedStrings) {
		
		partsSeparator = PARTS_SEPARATOR;
		
		fileNameParts = new ArrayList<FileNamePart>();
		// A null varargs array gives an empty part list instead of a NullPointerException.
		if(nonHashedStrings != null) {
			for(int i=0; i<nonHashedStrings.length; i++) {
				fileNameParts.add(new FileNamePart(nonHashedStrings[i]));
			}
		}
	}
	
	
	
	public void addUserAuthData(IUserAuthData userAuthData) {
		addNamePart(userAuthData.getUsername(),true);
		addNamePart(userAuthData.getPassword(),true);
	}
	
	
	/**
	 * A hashed part keeps only a PBKDF2 hash of the text, so the text itself never appears in the
	 * name; null text throws NullPointerException.
	 */
	public void addNamePart(String text, boolean hashedText) {
    	if(hashedText) {
    		fileNameParts.add(new HashedFileNamePart(text));
    	} else {
    		fileNameParts.add(new FileNamePart(text));
    	}
	}
	
	
	public void addCurrentTimeNamePart() {
		fileNameParts.add(new CurrentTimeFileNamePart());
	}
		
	
	
	/**
	 * Leaves out every hashed part, such as username and password, and adds no directory.
	 */
	public String getFileNameWithoutUserData() {

		return getFileName(null, false);
	}
	
	
	/**
	 * Parts are joined in insertion order; skipped hashed parts leave no doubled separator.
	 * Example: parts "a" and "b", dirPath " /tmp " on Unix gives "/tmp/a_b".
	 */
	public String getFileName(String dirPath, boolean includeUserInfo) {
	
		StringBuffer fileName = new StringBuffer();
	    boolean firstPart = true;
	    for(FileNamePart part : fileNameParts) {
	    	if(!includeUserInfo && (part instanceof HashedFileNamePart)) {
	    		continue;
	    	}
	    	if(!firstPart) {
	    		fileName.append(partsSeparator);
	    	}
	    	firstPart = false;
	    	fileName.append(part.toString());
	    }

	    //if only the file name is needed, return it 
	    if(dirPath == null) {
	    	return fileName.toString();
	    } else {
	    	dirPath = dirPath.trim();
	    	//if the directory doesn't end with the file separator, the missing separator is added
	    	boolean endWithFileSeparator = dirPath.endsWith(File.separatorChar + "");
	    	if(!endWithFileSeparator) {
	    		dirPath += File.separatorChar;
	    	}
	    	
	    	return dirPath + fileName.toString();
	    }
	}
	
	@Override
	public String toString() {
		return getFileName(null,true);
	}



	public void setPartsSeparator(String partsSeparator) {
		this.partsSeparator = partsSeparator;
	}




	private class FileNamePart {
		private String text;
		public FileNamePart(String text) {
			this.text = FileUtil.getValidFileName(text);
		}
		
		@Override
		public String toString() {
			return text;
		}
	}

	
	public class HashedFileNamePart extends FileNamePart {
		public HashedFileNamePart(String text) {
			super(hash(text));
		}
	}

	/**
	 * PBKDF2 with a fixed salt, so the same text always gives the same name part (hexadecimal).
	 */
	private static String hash(String text) {
		try {
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(
					new PBEKeySpec(text.toCharArray(), HASH_SALT, 10000, 128)).getEncoded();
			return new BigInteger(1, hash).toString(16);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public class CurrentTimeFileNamePart extends FileNamePart {
		public CurrentTimeFileNamePart() {
			// The time is fixed when the part is added, not each time the name is built.
			super(dateTimeFormatter.format(new Date()).toString());
		}
	}
	
	
    /**
     * Hashed username and password parts are added only when userAuthData is non-null.
     */
    public static String getFullPath(String destDirPath, String fileName, IUserAuthData userAuthData) {
    	FileIdCreator fileIdCreator = new FileIdCreator(fileName);
    	if(userAuthData != null) {
    		fileIdCreator.addUserAuthData(userAuthData);
    	}

    	String fullPath = fileIdCreator.getFileName(destDirPath,true);
    	
    	return fullPath;
	}

}
