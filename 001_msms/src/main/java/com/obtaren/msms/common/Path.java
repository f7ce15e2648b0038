package com.obtaren.msms.common;

/**
 * This class represents paths. 
 * With this class user can store path for xml node.
 * For example xpath of node within it hierarchy.
 * <a><b><c></c></b></a> => ./a/b/c
 */
public class Path extends StringStack {

    /**
     * Paths start with "./" and use "/" between tokens, e.g. tokens a, b give "./a/b".
     */
    public Path() {
        super("/", "./");
    }

    /**
     * This method returns path in string. 
     */
    public String getPath() {
        return super.toString();
    }

    /**
     * This method add attributes token. 
     */
    public void addAttToken(String att) {
        // Attribute tokens get "@", e.g. "./a/b/@s".
        super.addToken("@" + att);
    }
    
    /**
     * This method indicates root of path.
     */
    public boolean isRoot() {
        return super.getLevel() == 0; 
    }
    
    /**
     * This method indicates the path contains given partial path.
     */
    public boolean containes(String path) {
        return this.path.indexOf(path) >= 0;
    }
}
